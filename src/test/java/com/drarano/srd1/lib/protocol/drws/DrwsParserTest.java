/*
 * Feeds DrwsParser literal JSON replies and checks what each parse method returns and what the
 * parser keeps as its last errno. An ok reply yields entries with numbers turned into strings and
 * paths percent-encoded. A reply whose status is fail yields its errno and no entries, whatever
 * else it carries.
 */
package com.drarano.srd1.lib.protocol.drws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsSvrInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The reply rules DrwsParser and its callers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DrwsParserTest {

    @Test
    public void okReplyGivesErrnoZeroAndReencodedPaths() throws Exception {
        DrwsParser parser = new DrwsParser("0204");
        List<DrwsFileInfo> files = parser.parserFileList("{\"status\":\"ok\",\"errno\":\"0\",\"count\":7,\"files\":"
                + "[{\"name\":\"a b.jpg\",\"volid\":\"usb1_1\",\"type\":\"0\",\"mtime\":\"1700000000\",\"size\":12,"
                + "\"mode\":2,\"path\":\"usb1_1/My Photos\",\"thumb\":0}]}");
        assertEquals("0", parser.getErrorNo());
        // The size arrives as the JSON number 12 but comes back as the string "12". The path comes
        // back with / as %2F and the space as %20, not as +.
        assertEquals("12", files.get(0).getSize());
        assertEquals("usb1_1%2FMy%20Photos", files.get(0).getPath());
    }

    @Test
    public void failStatusGivesItsErrnoAndNoEntries() throws Exception {
        DrwsParser parser = new DrwsParser("0204");
        // On failure the files array is ignored: the list is empty although one entry was sent,
        // and getErrorNo then holds 5002.
        assertTrue(parser.parserFileList("{\"status\":\"fail\",\"errno\":\"5002\",\"files\":[{\"name\":\"x\"}]}").isEmpty());
        assertEquals("5002", parser.getErrorNo());
        DrwsSvrInfo svr = parser.parserSvrInfo("{\"status\":\"fail\",\"errno\":\"5106\"}");
        assertEquals(5106, svr.getErrno());
        // A reply without an errno key gives -1. Even a status ok reply is expected to give 9001
        // for this serverip and port.
        assertEquals(-1, parser.parserSvrInfo("{\"status\":\"fail\"}").getErrno());
        assertEquals(9001, parser.parserSvrInfo("{\"status\":\"ok\",\"errno\":\"0\",\"serverip\":\"10.0.0\",\"port\":\"80\"}").getErrno());
        // The login reply's errno is a long, hence 5003L.
        assertEquals(5003L, new DrwsParser("0204").parserLoginM4Data("{\"status\":\"fail\",\"errno\":\"5003\"}").getErrno());
    }
}
