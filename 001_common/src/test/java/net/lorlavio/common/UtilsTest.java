/*
 * Tests the small utilities of the common module one at a time: the static MemoryCache, the MWS
 * authorization headers, JSONUtils, Model copying, AES decryption, the body-caching request
 * wrapper and the DateUtils day bounds. MemoryCache is static and shared by every test in the JVM,
 * so each test uses its own keys. The AES test builds its ciphertext with javax.crypto, so
 * AesUtils is checked against the standard cipher.
 */
package net.lorlavio.common;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.lorlavio.common.cache.MemoryCache;
import net.lorlavio.common.spring.filter.HttpRequestCachedServlet;
import net.lorlavio.common.utils.AesUtils;
import net.lorlavio.common.utils.BasicAuthorizationUtils;
import net.lorlavio.common.utils.DateUtils;
import net.lorlavio.common.utils.JSONUtils;
import net.lorlavio.common.web.model.Model;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class UtilsTest {

    @Test
    void memoryCacheSetsGetsAndRemovesPerNamespace() {
        // The key without a namespace and the same key under "nm" are separate entries.
        MemoryCache.set("k", "v");
        MemoryCache.set("nm", "k", "other", null);
        assertThat(MemoryCache.get("k")).isEqualTo("v");
        assertThat(MemoryCache.get("nm", "k")).isEqualTo("other");
        // Removing the plain "k" must leave the "nm" entry in place.
        MemoryCache.remove("k");
        assertThat(MemoryCache.get("k")).isNull();
        assertThat(MemoryCache.get("nm", "k")).isEqualTo("other");
        MemoryCache.remove("nm", "k");
        assertThat(MemoryCache.get("nm", "k")).isNull();
    }

    @Test
    void memoryCacheEntriesExpire() throws Exception {
        // A date one millisecond in the past makes the entry expire at once.
        MemoryCache.set("date", "v", new Date(System.currentTimeMillis() - 1));
        // A number is a lifetime in seconds, so 1 lasts past the first read but not past the 1100
        // ms sleep, while 0 means no expiry.
        MemoryCache.set("seconds", "v", 1);
        MemoryCache.set("forever", "v", 0);
        assertThat(MemoryCache.get("date")).isNull();
        assertThat(MemoryCache.get("seconds")).isEqualTo("v");
        Thread.sleep(1100);
        assertThat(MemoryCache.get("seconds")).isNull();
        assertThat(MemoryCache.get("forever")).isEqualTo("v");
    }

    @Test
    void authHeaderMatchesSignatureForTheSameDate() {
        // The method is given in lower case here and in upper case below, and both must give the
        // same signature, so the letter case of the method does not change it.
        Map<String, String> headers = BasicAuthorizationUtils.generateAuthAndDateHeader("get", "/orders", "client1", "secret");
        String date = headers.get(BasicAuthorizationUtils.HTTP_HEADER_DATE);
        String auth = headers.get(BasicAuthorizationUtils.HTTP_HEADER_AUTHORIZATION);
        assertThat(date).endsWith("GMT");
        // Recomputing with the returned Date header and the same secret must reproduce the header
        // exactly.
        assertThat(auth).startsWith("MWS client1:")
                .isEqualTo(BasicAuthorizationUtils.generateAuthorization("GET", "/orders", "client1", "secret", date));
        assertThat(auth).isNotEqualTo(BasicAuthorizationUtils.generateAuthorization("GET", "/orders", "client1", "other", date));
        assertThat(BasicAuthorizationUtils.parseClientId(auth)).isEqualTo("client1");
    }

    @Test
    void malformedAuthHeaderGivesNoClientId() {
        // Anything but "MWS <clientId>:<signature>" gives null: another scheme, no colon, or a
        // space inside the id part.
        assertThat(BasicAuthorizationUtils.parseClientId("Bearer client1:sig")).isNull();
        assertThat(BasicAuthorizationUtils.parseClientId("MWS client1")).isNull();
        assertThat(BasicAuthorizationUtils.parseClientId("MWS a b:c")).isNull();
    }

    @Test
    void jsonParseFormatAndToString() {
        // Objects parse to HashMap and arrays to ArrayList, and small numbers must come back as
        // Integer for the equality to hold.
        assertThat(JSONUtils.parse("{\"a\":1}")).isInstanceOf(HashMap.class).isEqualTo(Map.of("a", 1));
        assertThat(JSONUtils.parse("[1,2]")).isInstanceOf(ArrayList.class).isEqualTo(List.of(1, 2));
        // Text with leading whitespace is not taken as JSON and gives null.
        assertThat(JSONUtils.parse(" {\"a\":1}")).isNull();
        // Placeholder names are trimmed, so "{ name }" is filled in, while a placeholder with no
        // value stays as written.
        assertThat(JSONUtils.format("Hi { name }, {missing}", Map.of("name", "Bob"))).isEqualTo("Hi Bob, {missing}");
        assertThat(JSONUtils.<Map>parse(JSONUtils.toString(Map.of("a", "b")), Map.class)).isEqualTo(Map.of("a", "b"));
    }

    public static class Item extends Model {
        private String name;
        private List<String> tags = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getTags() {
            return tags;
        }

        public void setTags(List<String> tags) {
            this.tags = tags;
        }
    }

    public static class Other extends Model {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @Test
    void modelCopiesClonesAndMaps() {
        Item item = new Item();
        item.setName("n");
        item.getTags().add("t");
        // copyTo copies same-named properties into a new Other. Listing "name" as an extra
        // argument leaves it out, so it stays null.
        assertThat(item.copyTo(Other.class).getName()).isEqualTo("n");
        assertThat(item.copyTo(Other.class, "name").getName()).isNull();
        Item clone = (Item) item.deepClone();
        // deepClone copies the tags list itself, not just the reference to it.
        assertThat(clone.getTags()).isNotSameAs(item.getTags()).isEqualTo(item.getTags());
        assertThat(item.toMap()).containsEntry("name", "n");
    }

    @Test
    void aesDecryptsWhatJavaxEncrypts() throws Exception {
        String key = "0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Encrypting with the same transformation and a 16-byte key (AES-128) gives the data that
        // AesUtils must decrypt.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] data = cipher.doFinal("{\"uid\":1}".getBytes(StandardCharsets.UTF_8));
        assertThat(AesUtils.decryptString(data, key)).isEqualTo("{\"uid\":1}");
    }

    @Test
    void cachedRequestGivesTheSameBodyTwice() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContent("abc".getBytes(StandardCharsets.UTF_8));
        HttpRequestCachedServlet cached = new HttpRequestCachedServlet(request);
        // The wrapper must hand out a fresh stream over the same bytes on each call, and the
        // reader below reads those same cached bytes.
        assertThat(cached.getInputStream().readAllBytes()).isEqualTo("abc".getBytes(StandardCharsets.UTF_8));
        assertThat(cached.getInputStream().readAllBytes()).isEqualTo("abc".getBytes(StandardCharsets.UTF_8));
        assertThat(cached.getReader().readLine()).isEqualTo("abc");
    }

    @Test
    void dayBoundariesAreFirstAndLastMillisecond() {
        Date now = new Date();
        Calendar begin = Calendar.getInstance();
        begin.setTime(DateUtils.getBeginTimeOfDay(now));
        Calendar end = Calendar.getInstance();
        end.setTime(DateUtils.getEndTimeOfDay(now));
        // The span from the first to the last millisecond of one day is 86,400,000 − 1 =
        // 86,399,999 ms.
        assertThat(end.getTimeInMillis() - begin.getTimeInMillis()).isEqualTo(24L * 3600 * 1000 - 1);
        // Hour, minute and millisecond are never negative, so their sum is zero only when each of
        // them is zero.
        assertThat(begin.get(Calendar.HOUR_OF_DAY) + begin.get(Calendar.MINUTE) + begin.get(Calendar.MILLISECOND)).isZero();
        assertThat(begin.get(Calendar.DAY_OF_YEAR)).isEqualTo(end.get(Calendar.DAY_OF_YEAR));
        // A null date gives null rather than an exception.
        assertThat(DateUtils.getBeginTimeOfDay(null)).isNull();
    }
}
