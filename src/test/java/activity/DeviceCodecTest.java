package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.connection.ConnectionConfig;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceCodecTest {

    @Test
    public void jsonExportOfTwoDevicesIsReadBackByTheImport() {
        ConnectionConfig a = new ConnectionConfig();
        a.serverHost = "Front, door";
        a.userDataAddr = "10.0.0.5";
        a.userDataPort = 9000;
        a.username = "admin";
        a.password = "p\"w";
        a.useSsl = true;
        ConnectionConfig b = new ConnectionConfig();
        b.serverHost = "P2P box";
        b.userDataAddr = "ABC123";
        b.userDataPort = 0;
        b.encryptedCredentials = true;

        List<ConnectionConfig> read = DeviceCodec.parseJson(DeviceCodec.toJson(Arrays.asList(a, b)));
        assertEquals(2, read.size());
        assertEquals("Front, door", read.get(0).serverHost);
        assertEquals("10.0.0.5", read.get(0).userDataAddr);
        assertEquals(9000, read.get(0).userDataPort);
        assertEquals("p\"w", read.get(0).password);
        assertTrue(read.get(0).useSsl && read.get(0).relayReady);
        assertEquals("ABC123", read.get(1).userDataAddr);
        assertEquals(0, read.get(1).userDataPort);
        assertTrue(read.get(1).encryptedCredentials);
        assertNull(DeviceCodec.parseJson("{\"version\":300,\"device_list\":[]}"));
    }

    @Test
    public void cmsExportIsRead() {
        String exp = "[export]\nfile%20version=0\n[Device%20Information]\ncount=2\n"
                + "[Device1]\nname=Front\\x20Gate\nip=192.168.0.10\nport=8000\nid=admin\npassword=1234\n"
                + "[Device2]\nname=Yard\nip=yard.example\nport=9100\n[Other]\nname=ignored\n";
        List<ConnectionConfig> devices = DeviceCodec.parseExport(exp);
        assertEquals(2, devices.size());
        assertEquals("Front Gate", devices.get(0).serverHost);
        assertEquals("192.168.0.10", devices.get(0).userDataAddr);
        assertEquals("1234", devices.get(0).password);
        assertEquals("Yard", devices.get(1).serverHost);
        assertEquals(9100, devices.get(1).userDataPort);
        assertNull(DeviceCodec.parseExport("[export]\nfile%20version=0\n"));
    }

    @Test
    public void qrTextIsParsedAndQrImageIsMade() {
        ConnectionConfig ddns = DeviceCodec.parseQrCode("DDNS,my%20dvr.example,8100,admin,pw,Office,0");
        assertEquals("my dvr.example", ddns.userDataAddr);
        assertEquals(8100, ddns.userDataPort);
        assertEquals("Office", ddns.serverHost);
        assertTrue(ddns.enableLocal);
        assertFalse(ddns.encryptedCredentials);
        ConnectionConfig p2p = DeviceCodec.parseQrCode(DeviceCodec.toQrText(ddns).replace("DDNS,my dvr.example,8100", "P2P,XYZ"));
        assertEquals("XYZ", p2p.userDataAddr);
        assertEquals(0, p2p.userDataPort);
        assertNull(DeviceCodec.parseQrCode("WIFI,x"));

        Bitmap qr = DeviceCodec.createQrCode(DeviceCodec.toQrText(ddns), 120, 120, false);
        assertEquals(120, qr.getWidth());
        assertEquals(0xFFFFFFFF, qr.getPixel(0, 0));
        int dark = 0;
        for (int x = 0; x < 120; x++) if (qr.getPixel(x, 60) == 0xFF000000) dark++;
        assertTrue(dark > 10);
    }
}
