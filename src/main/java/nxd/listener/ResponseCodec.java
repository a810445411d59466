package nxd.listener;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Text codec of the licence-server exchange (LicenseChecker): URL-safe Base64 of the UTF-8 text,
 * so the value can go in a query string. A reply that is not in this form is taken as it is.
 */
public class ResponseCodec
{
    public String encode(String text)
    {
        // No padding, so "ab" gives "YWI" and not "YWI=".
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public String decode(String text)
    {
        String s = text.trim();
        try
        {
            return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            // Text that is not valid URL-safe Base64 is returned as is, after trimming.
            return s;
        }
    }
}
