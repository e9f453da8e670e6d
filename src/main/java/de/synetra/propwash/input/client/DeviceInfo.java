package de.synetra.propwash.input.client;

import de.synetra.propwash.input.DeviceChooser;
import de.synetra.propwash.input.DeviceNames;
import de.synetra.propwash.input.ProfileDefaults;

/**
 * Ein angeschlossenes Geraet.
 *
 * @param id Der Joystick-Index in GLFW, wichtig fuers Abfragen.
 * @param name Der Geraetename
 * @param guid Der stabile Schluessel
 * @param gamepad Ob das Geraet als Gamepad gemeldet wird.
 * @param vendor USB-Vendor-Nummer (16 Bit).
 * @param product USB-Produkt-Nummer (16 Bit).
 */
public record DeviceInfo(int id, String name, String guid, boolean gamepad, int vendor, int product)
{
    /** Die Sicht auf dieses Geraet fuer die Geraeteauswahl. */
    public DeviceChooser.Candidate candidate()
    {
        // radio() is evaluated on every call, from name, vendor and product.
        return new DeviceChooser.Candidate(guid, name, gamepad, radio());
    }

    /** Die USB-Kennung im Format {@code vvvv:pppp}, wie sie {@code lsusb} zeigt. */
    public String usbId()
    {
        // Masking keeps 16 bits. Vendor 0x1234 with product 1 gives "1234:0001", and -1 becomes
        // "ffff".
        return String.format("%04x:%04x", vendor & 0xFFFF, product & 0xFFFF);
    }

    /** Der Name, unter dem dieses Geraet angezeigt wird. */
    public String displayName()
    {
        return DeviceNames.displayName(name, vendor, product);
    }

    /** Ob sich das Geraet als EdgeTX- oder OpenTX-Sender meldet. */
    public boolean edgeTxOrOpenTx()
    {
        return DeviceNames.edgeTxOrOpenTx(name, vendor, product);
    }

    /** Ob das Geraet ein Funksender ist, erkannt an Kennung oder Name. */
    public boolean radio()
    {
        return edgeTxOrOpenTx() || ProfileDefaults.looksLikeRadio(name);
    }

    /** Ob das Geraet standardmaessig als Gamepad behandelt wird: Gamepad, aber kein Sender. */
    public boolean gamepadByDefault()
    {
        // A gamepad that also counts as a radio is not treated as a gamepad.
        return gamepad && !radio();
    }
}
