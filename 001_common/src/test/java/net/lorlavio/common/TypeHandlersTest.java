/*
 * Tests the MyBatis type handlers, with writes going through a mocked PreparedStatement and reads
 * through the handlers' getResult(String). The list handlers write comma text and accept several
 * separators when reading. CommonObjectTypeHandler writes JSON and reads it back into the
 * handler's type argument.
 */
package net.lorlavio.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import net.lorlavio.common.spring.mybatis.typehandler.CommonObjectTypeHandler;
import net.lorlavio.common.spring.mybatis.typehandler.LongArrayTypeHandler;
import net.lorlavio.common.spring.mybatis.typehandler.StringArrayTypeHandler;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class TypeHandlersTest {

    @Test
    void longArrayWritesCommaTextAndReadsAnySeparator() throws Exception {
        PreparedStatement ps = mock(PreparedStatement.class);
        new LongArrayTypeHandler().setNonNullParameter(ps, 1, List.of(1L, 2L), null);
        // Writing [1, 2] must produce exactly "1,2" at parameter index 1.
        verify(ps).setString(1, "1,2");
        // Reading accepts comma, semicolon or space as separators, so "1;2 3" gives [1, 2, 3].
        assertThat(new LongArrayTypeHandler().getResult("1;2 3")).isEqualTo(List.of(1L, 2L, 3L));
    }

    @Test
    void longArrayWithABadLongReadsAsNull() {
        // One unparsable element makes the whole result null rather than a partial list, and blank
        // text also reads as null.
        assertThat(new LongArrayTypeHandler().getResult("1,x")).isNull();
        assertThat(new LongArrayTypeHandler().getResult("  ")).isNull();
    }

    @Test
    void stringArrayKeepsSeparatorsInElementsAndReadsAnySeparator() throws Exception {
        PreparedStatement ps = mock(PreparedStatement.class);
        new StringArrayTypeHandler().setNonNullParameter(ps, 1, List.of("a b", "c,d;e"), null);
        ArgumentCaptor<String> text = ArgumentCaptor.forClass(String.class);
        // The written text is captured instead of fixed, because only the round trip matters:
        // elements holding a space, comma or semicolon must come back whole.
        verify(ps).setString(org.mockito.ArgumentMatchers.eq(1), text.capture());
        assertThat(new StringArrayTypeHandler().getResult(text.getValue())).isEqualTo(List.of("a b", "c,d;e"));
        // Text that was not written by the handler still splits on any of the three separators.
        assertThat(new StringArrayTypeHandler().getResult("a;b c")).isEqualTo(List.of("a", "b", "c"));
    }

    @Test
    void commonObjectWritesJsonAndReadsItBack() throws Exception {
        CommonObjectTypeHandler<Object> handler = new CommonObjectTypeHandler<>();
        PreparedStatement ps = mock(PreparedStatement.class);
        handler.setNonNullParameter(ps, 1, Map.of("name", "x", "ids", List.of(1, 2)), null);
        ArgumentCaptor<String> json = ArgumentCaptor.forClass(String.class);
        verify(ps).setString(org.mockito.ArgumentMatchers.eq(1), json.capture());
        assertThat(handler.getResult(json.getValue())).isEqualTo(Map.of("name", "x", "ids", List.of(1, 2)));
        // Text that is not JSON fails as an IllegalArgumentException.
        assertThatThrownBy(() -> handler.getResult("not json")).isInstanceOf(IllegalArgumentException.class);
    }

    static class Item {
        public String name;
    }

    /**
     * The subclass fixes Item as the type argument, and getResult then reads the JSON into that
     * type.
     */
    static class ItemTypeHandler extends CommonObjectTypeHandler<Item> {
    }

    @Test
    void commonObjectReadsTheSubclassTypeAndFailsOnUnwritableValue() throws Exception {
        Item item = new ItemTypeHandler().getResult("{\"name\":\"x\"}");
        assertThat(item.name).isEqualTo("x");
        // Writing a bare new Object() is expected to fail as the checked SQLException.
        assertThatThrownBy(() -> new CommonObjectTypeHandler<Object>().setNonNullParameter(mock(PreparedStatement.class), 1, new Object(), null))
                .isInstanceOf(SQLException.class);
    }
}
