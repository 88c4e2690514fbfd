/*
 * Checks DeviceCodec under Robolectric. JSON export and import keep commas and quotes in text and
 * refuse version 300. The CMS export reader takes only numbered device sections and decodes
 * percent and backslash-x escapes. QR text for DDNS and P2P devices fills in the address and port.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.connection.ConnectionConfig;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceCodecTest {

    @Test
    public void jsonExportEscapesItsTextAndTheImportRefusesAnUnknownVersion() {
        ConnectionConfig a = new ConnectionConfig();
        a.name = "Front, door";
        a.password = "p\"w";
        List<ConnectionConfig> read = DeviceCodec.parseJson(DeviceCodec.toJson(Arrays.asList(a)));
        assertEquals("Front, door", read.get(0).name);
        assertEquals("p\"w", read.get(0).password);
        // An unknown version gives null rather than an empty list, even when the device list is
        // empty.
        assertNull(DeviceCodec.parseJson("{\"version\":300,\"device_list\":[]}"));
    }

    @Test
    public void cmsExportIsRead() {
        // count=2 and a trailing Other section check that only Device sections are read. Device2
        // has no id or password lines.
        String exp = "[export]\nfile%20version=0\n[Device%20Information]\ncount=2\n"
                + "[Device1]\nname=Front\\x20Gate\nip=192.168.0.10\nport=8000\nid=admin\npassword=1234\n"
                + "[Device2]\nname=Yard\nip=yard.example\nport=9100\n[Other]\nname=ignored\n";
        List<ConnectionConfig> devices = DeviceCodec.parseExport(exp);
        assertEquals(2, devices.size());
        assertEquals("Front Gate", devices.get(0).name);
        assertEquals("192.168.0.10", devices.get(0).userDataAddr);
        assertEquals("1234", devices.get(0).password);
        assertEquals("Yard", devices.get(1).name);
        assertEquals(9100, devices.get(1).userDataPort);
        // The expected name shows that escaped bytes are joined and read as UTF-8, rather than as
        // one character each.
        assertEquals("Caf\u00e9", DeviceCodec.parseExport("[export]\nfile%20version=0\n[Device%20Information]\ncount=1\n"
                + "[Device1]\nname=Caf\\xc3a9\nip=cafe.example\nport=8000\n").get(0).name);
        // An export without a device information section gives null.
        assertNull(DeviceCodec.parseExport("[export]\nfile%20version=0\n"));
    }

    @Test
    public void qrTextOfDdnsAndP2pDevicesIsParsed() {
        // Percent escapes in the address are decoded, so %20 becomes a space.
        ConnectionConfig ddns = DeviceCodec.parseQrCode("DDNS,my%20dvr.example,8100,admin,pw,Office,0");
        assertEquals("my dvr.example", ddns.userDataAddr);
        assertEquals(8100, ddns.userDataPort);
        // The replace only matches if toQrText writes the address with a plain space. The P2P text
        // then parses to address XYZ with port 0.
        ConnectionConfig p2p = DeviceCodec.parseQrCode(DeviceCodec.toQrText(ddns).replace("DDNS,my dvr.example,8100", "P2P,XYZ"));
        assertEquals("XYZ", p2p.userDataAddr);
        assertEquals(0, p2p.userDataPort);
        // An unknown type prefix gives null.
        assertNull(DeviceCodec.parseQrCode("WIFI,x"));
    }
}
