package com.lanvirio.sso.saml.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.lanvirio.sso.saml.TestKeys;

class MoUtilsTest {

    @Nested
    class Certificates {

        @Test
        void publicCertificateInPemOrBareBase64IsValid() {
            assertTrue(MoSAMLUtils.isValidPublicCertificate(TestKeys.CERTIFICATE));
            assertTrue(MoSAMLUtils.isValidCertificate(MoSAMLUtils.serializePublicCertificate(TestKeys.CERTIFICATE)));
            assertTrue(MoSAMLUtils.serializePublicCertificate(TestKeys.CERTIFICATE).startsWith("-----BEGIN CERTIFICATE-----\n"));
        }

        @Test
        void garbageIsNotACertificate() {
            assertFalse(MoSAMLUtils.isValidPublicCertificate("-----BEGIN CERTIFICATE-----\nbm90IGEgY2VydA==\n-----END CERTIFICATE-----"));
            assertFalse(MoSAMLUtils.isValidCertificate(""));
            assertNull(MoSAMLUtils.getCertificateInfo("nonsense"));
        }

        @Test
        void privateKeyIsCheckedAsPkcs8() {
            assertTrue(MoSAMLUtils.isValidPrivateCertificate(MoSAMLUtils.serializePrivateCertificate(TestKeys.PRIVATE_KEY)));
            assertFalse(MoSAMLUtils.isValidPrivateCertificate(TestKeys.CERTIFICATE));
        }

        @Test
        void certificateInfoGivesValidToAsDateText() {
            assertEquals(TestKeys.NOT_AFTER.toString(), MoSAMLUtils.getCertificateInfo(TestKeys.CERTIFICATE).get("Valid To"));
        }
    }

    @Nested
    class Cookies {

        private final List<Cookie> added = new ArrayList<>();

        private HttpServletRequest request(Cookie... cookies) {
            return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                    (proxy, method, args) -> method.getName().equals("getCookies") ? cookies
                            : method.getName().equals("getContextPath") ? "/wiki" : null);
        }

        private HttpServletResponse response() {
            return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("addCookie")) {
                            added.add((Cookie) args[0]);
                        }
                        return null;
                    });
        }

        @Test
        void createdCookieIsNotSecureOnPlainHttp() {
            Cookie plain = MoHttpUtils.createCookie("http://host/login", "name", "value", true, Boolean.TRUE);
            Cookie secure = MoHttpUtils.createCookie("https://host/login", "name", "value", false, Boolean.TRUE);
            assertEquals("value", plain.getValue());
            assertEquals("/", plain.getPath());
            assertTrue(plain.isHttpOnly());
            assertFalse(plain.getSecure());
            assertTrue(secure.getSecure());
        }

        @Test
        void cookieIsFoundInBothArgumentOrders() {
            HttpServletRequest request = request(new Cookie("a", "1"), new Cookie("b", "2"));
            assertEquals("2", MoHttpUtils.getCookie("b", request).getValue());
            assertEquals("1", MoHttpUtils.getCookie(request, "a").getValue());
            assertNull(MoHttpUtils.getCookie("c", request));
            assertNull(MoHttpUtils.getCookie("c", request()));
        }

        @Test
        void clearingExpiresThePresentCookieOnBothPaths() {
            MoHttpUtils.clearCookie("a", request(new Cookie("a", "1")), response());
            MoHttpUtils.clearCookie(request(), response(), "a");
            assertEquals(2, added.size());
            assertEquals(List.of("/", "/wiki"), List.of(added.get(0).getPath(), added.get(1).getPath()));
            assertTrue(added.stream().allMatch(c -> c.getMaxAge() == 0));
        }

        @Test
        void rememberMeCookieLivesForTheSessionTimeout() {
            assertEquals(5 * 3600 + 30 * 60, MoHttpUtils.setCookieTimeInterval(new Cookie("s", "v"), true, "05:30").getMaxAge());
            assertEquals(-1, MoHttpUtils.setCookieTimeInterval(new Cookie("s", "v"), false, "05:30").getMaxAge());
        }
    }

    @Nested
    class Encryption {

        private static final String KEY = "0123456789abcdef";

        @Test
        void roundTripIsCookieSafe() {
            String encrypted = MoEncryptionUtils.encrypt(KEY, "user::session-1");
            assertTrue(encrypted.matches("[A-Za-z0-9_-]+"));
            assertNotEquals(encrypted, MoEncryptionUtils.encrypt(KEY, "user::session-1"));
            assertEquals("user::session-1", MoEncryptionUtils.decrypt(KEY, encrypted));
        }

        @Test
        void failedDecryptionGivesEmptyText() {
            String encrypted = MoEncryptionUtils.encrypt(KEY, "user::session-1");
            assertEquals("", MoEncryptionUtils.decrypt("fedcba9876543210", encrypted));
            assertEquals("", MoEncryptionUtils.decrypt(KEY, "not encrypted"));
        }
    }
}
