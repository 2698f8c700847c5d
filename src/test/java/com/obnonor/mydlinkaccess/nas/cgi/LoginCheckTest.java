/*
 * Feeds a hand-written login reply to LoginCheck.parseResponse and checks the parsed fields. xml()
 * parses the text with DocumentBuilderFactory and passes on its root element. The asserts expect
 * auth_state and read_write to turn from 1 or 0 into booleans and version to stay text. share_name
 * and folder_path are expected to be Base64-decoded as UTF-8, including non-ASCII names.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/** A NAS login reply, whose share names and paths come Base64 encoded. */
@RunWith(RobolectricTestRunner.class)
public class LoginCheckTest {

    private static Element xml(String text) throws Exception {
        // Parses the text's UTF-8 bytes; getDocumentElement yields the config element that
        // parseResponse receives.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void sharesAreDecoded() throws Exception {
        LoginCheck.LoginCheckResponse response = new LoginCheck().parseResponse(xml(
                "<?xml version=\"1.0\"?><config><auth_state>1</auth_state><version>1.05</version>"
                + "<item><share_name>Vm9sdW1lXzE=</share_name><folder_path>L21udC9IRF9hMg==</folder_path>"
                + "<read_write>1</read_write></item>"
                + "<item><share_name>5YWx5pyJ</share_name><folder_path>L21udC9IRF9hMi/lhbHmnIk=</folder_path>"
                + "<read_write>0</read_write></item></config>"));

        assertTrue(response.auth_state);
        assertEquals("1.05", response.version);
        // Two item elements give two share folders, kept in document order.
        assertEquals(2, response.share_folders.size());
        assertEquals("Volume_1", response.share_folders.get(0).share_name);
        assertEquals("/mnt/HD_a2", response.share_folders.get(0).folder_path);
        assertEquals("共有", response.share_folders.get(1).share_name);
        assertEquals("/mnt/HD_a2/共有", response.share_folders.get(1).folder_path);
        assertFalse(response.share_folders.get(1).read_write);
    }
}
