/*
 * Checks that each StatusCodeException subclass carries its fixed status code. Messages come from
 * messages.properties with their args filled in, and a text that is not a key comes back as
 * written.
 */
package net.lorlavio.common;

import static org.assertj.core.api.Assertions.assertThat;

import net.lorlavio.common.spring.exception.AclException;
import net.lorlavio.common.spring.exception.AuthException;
import net.lorlavio.common.spring.exception.DataException;
import net.lorlavio.common.spring.exception.ParamException;
import net.lorlavio.common.spring.exception.SignErrorException;
import net.lorlavio.common.spring.message.MessageSource;

import org.junit.jupiter.api.Test;

class StatusCodeExceptionTest {

    @Test
    void eachExceptionCarriesItsCode() {
        assertThat(new ParamException().getCode()).isEqualTo(400);
        assertThat(new AuthException().getCode()).isEqualTo(401);
        assertThat(new AclException().getCode()).isEqualTo(403);
        assertThat(new DataException().getCode()).isEqualTo(500);
        // An explicit code replaces the 500 that DataException has when none is given.
        assertThat(new DataException(550, "x").getCode()).isEqualTo(550);
        assertThat(new SignErrorException().getCode()).isEqualTo(402);
    }

    @Test
    void messageIsThePropertiesTextWithArgs() {
        // "param.error.desc" is a key whose {0} is filled with "url", giving "Parameter error:
        // url".
        assertThat(new ParamException("param.error.desc", "url").getMessage()).isEqualTo("Parameter error: url");
        assertThat(new SignErrorException().getMessage()).isEqualTo("Required header is missing");
    }

    @Test
    void unknownKeyComesBackAsItself() {
        // "miss some header" is no key in the file, so MessageSource returns it unchanged instead
        // of failing.
        assertThat(new SignErrorException("miss some header").getMessage()).isEqualTo("miss some header");
        // Calls MessageSource directly with an args array, the same way
        // StatusCodeException.getMessage does.
        assertThat(MessageSource.getMessage("network.conn.exception.desc", new Object[] {"refused"}))
                .isEqualTo("Network connection failed: refused");
    }
}
