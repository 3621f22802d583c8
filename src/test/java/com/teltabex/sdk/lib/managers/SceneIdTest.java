package com.teltabex.sdk.lib.managers;

import static org.junit.Assert.assertEquals;

import com.teltabex.sdk.lib.model.phHue.LmfHueBridge;

import org.junit.Test;

/**
 * Scene and schedule ids: the first 8 hex digits of the SHA-1 of a name such as
 * "&lt;mood&gt;_&lt;room&gt;", read as an unsigned number. Bridges keep their scenes under these ids.
 */
public class SceneIdTest {

    @Test
    public void idIsTheFirst32BitsOfTheSha1OfTheName() throws Exception {
        assertEquals(2289071698L, id("relax_3"));
        // the digest starts with byte 0x07, whose leading zero must stay in the hex text
        assertEquals(131231998L, id("relax_63"));
    }

    @Test
    public void hueScheduleNamesAreDerivedLikeTheBridgeManagersSceneIds() throws Exception {
        for (String name : new String[]{"relax_3", "relax_63", "cleaning_mode_r1", "timer_p1_2"}) {
            assertEquals(LmfBridgeManager.byteArrayToHexString(LmfBridgeManager.encrypt(name)),
                    LmfHueBridge.byteArrayToHexString(LmfHueBridge.encrypt(name)));
        }
    }

    private static long id(String name) throws Exception {
        return Long.parseLong(LmfBridgeManager.byteArrayToHexString(LmfBridgeManager.encrypt(name)).substring(0, 8), 16);
    }
}
