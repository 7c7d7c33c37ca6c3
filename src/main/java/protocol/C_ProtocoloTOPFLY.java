/*
 * Builds per-protocol lookup tables of message types for the TOPFLY connection code: which type
 * bytes must be acknowledged and which JSON descriptor belongs to each type. Two pairs of enums
 * hold the data, one pair for PIONEER and one for TLP-2, and each constant name ends in its type
 * byte as two hex digits. getNeedACK and getHaveGNSS pick the pair from the global Iop.S_PROTO, so
 * that value must be set, as C_Protocolo does, before either is called.
 */
package protocol;

import iop.Iop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class C_ProtocoloTOPFLY {

    /**
     * Negative status codes. The frame reader returns LINK_OUT, TRAMA_ERROR, DUPLICADO and TTL_OUT
     * in place of a frame length, and a frame length is never negative, so the two can't be
     * confused.
     */
    public static final int OTA = -1;
    public static final int LINK_OUT = -2;
    public static final int TRAMA_ERROR = -3;
    public static final int DUPLICADO =-4;
    public static final int TTL_OUT =-5;

    /**PROTOCOLO PIONNER*/
    private enum ACKS25 {

        x25x25x01(true),
        x25x25x03(true),
        x25x25x05(true),
        x25x25x06(true),
        x25x25x07(true),
        x25x25x10(true),
        x25x25x11(false),
        x25x25x12(true),
        x25x25x13(false),
        x25x25x14(true),
        x25x25x15(true),
        x25x25x81(false);

        /**
         * True when frames of this type must be acknowledged. The constructor turns false into
         * true while Iop.CONF.getACK() is on, but it reads that setting only once, when the enum
         * class is first initialised.
         */
        private final boolean e_ack;

        ACKS25(boolean _ack) {
            if(!_ack && Iop.CONF.getACK()) {
                e_ack = true;
            } else {
                e_ack = _ack;
            }
        }
    }/**Fin ACKS25*/

    /**TLP-2*/
    private enum ACKS27 {

        x27x27x01(true),
        x27x27x02(false),
        x27x27x03(true),
        x27x27x04(true),
        x27x27x05(false),
        x27x27x10(true),
        x27x27x12(true),
        x27x27x17(true),
        x27x27x81(false);

        private final boolean e_ack;

        ACKS27(boolean _ack) {
            if(!_ack && Iop.CONF.getACK()) {
                e_ack = true;
            } else {
                e_ack = _ack;
            }
        }
    }/**Fin ACK27*/

    /**
     * Each PIONEER type maps to a descriptor in the relaxed JSON syntax org.json accepts, with
     * unquoted keys. The gnss flag and numeric fields are handed out exactly as written.
     */
    private enum GNSS25 {

        x25x25x01 ("{gnss:false}"),
        x25x25x03 ("{gnss:false}"),
        x25x25x05("{gnss:true,  time:17, razon:16, coo:23}"),
        x25x25x06("{gnss:true,  time:17, razon:16, lbs:23, coo:29}"),
        x25x25x07("{gnss:true,  time:17, razon:16, lbs:23, coo:29}"),
        x25x25x10("{gnss:true,  time:16, razon:24, suceso:[2, 3], lbs:33, coo:34}"),
        x25x25x11("{gnss:false, time:16}"),
        x25x25x12("{gnss:true,  time:16, razon:41, lbs:23, coo:24}"),
        x25x25x13("{gnss:true,  time:53, lbs:25, coo:59}"),
        x25x25x14("{gnss:true,  time:53, razon:46, lbs:25, coo:59}"),
        x25x25x15("{gnss:false}"),
        x25x25x81 ("{gnss:false}");

        private final String e_gnss;

        GNSS25 (String _gnss) {
            e_gnss = _gnss;
        }

        /**
         * Parses the string anew on every call, so each caller gets its own JSONObject and may
         * change it without altering the table.
         */
        public JSONObject getJSON() {
            return new JSONObject(e_gnss);
        }

    }/**Fin GNSS25*/

    /**
     * TLP-2 counterpart of GNSS25, keyed the same way by the type byte in each name.
     */
    private enum GNSS27 {

        x27x27x01 ("{gnss:false}"),
        x27x27x02("{gnss:true,  time:18, lbs:16, coo:24}"),
        x27x27x03 ("{gnss:false}"),
        x27x27x04("{gnss:true,  time:18, razon:17, lbs:16, coo:24}"),
        x27x27x05("{gnss:false, time:16}"),
        x27x27x10("{gnss:true,  time:16, razon:24, suceso:[2, 3], lbs:33, coo:34}"),
        x27x27x12("{gnss:true,  time:16, razon:41, lbs:23, coo:24}"),
        x27x27x17("{gnss:true,  time:16, razon:39, lbs:22, coo:23}"),
        x27x27x81("{gnss:false}");

        private final String e_gnss;

        GNSS27 (String _gnss) {
            e_gnss = _gnss;
        }

        public JSONObject getJSON() {
            return new JSONObject(e_gnss);
        }

    }/**Fin GNSS27*/


    /**
     * Collects the types whose e_ack is true for the active protocol. The type is the name from
     * index 7 on, read as hex: x25x25x12 gives "12", so 0x12. x25x25x81 gives 0x81, cast to byte
     * -127, which is also what a frame byte cast to byte gives. Any other Iop.S_PROTO value, or
     * any exception, yields an empty list.
     */
    public List<Byte> getNeedACK() {

        try {
            List<Byte> y_ack = new ArrayList<>();

            switch (Iop.S_PROTO) {

                case 0: Arrays.stream(ACKS25.values()).forEach (A -> {
                         if(A.e_ack) {
                             y_ack.add((byte) Integer.parseInt(A.name().substring(7), 16));
                         }
                     });
                     break;
                case 1: Arrays.stream(ACKS27.values()).forEach (A -> {
                         if(A.e_ack){
                             y_ack.add((byte) Integer.parseInt(A.name().substring(7), 16));
                         }
                     });
                     break;
            }
            return y_ack;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    } /**Fin--getNeedACK*/

    /**Pares Clave-valor --> <Codigo-operacion, JSONObject-GNSS/NO-GNSS> */
    public Map<Byte, JSONObject> getHaveGNSS() {

        try {
            // Keys are derived from the names as in getNeedACK. Every constant of the chosen enum
            // gets an entry, whether or not its descriptor has gnss true. An unknown protocol or
            // any failure, such as a malformed descriptor, returns an empty map.
            Map<Byte, JSONObject> y_gnss = new HashMap<>();

            switch (Iop.S_PROTO) {

                case 0: Arrays.stream(GNSS25.values()).forEach (A -> {
                         y_gnss.put((byte) Integer.parseInt(A.name().substring(7), 16), A.getJSON());
                     });
                     break;
                case 1: Arrays.stream(GNSS27.values()).forEach (A -> {
                         y_gnss.put((byte) Integer.parseInt(A.name().substring(7), 16), A.getJSON());
                     });
                     break;
            }
            return y_gnss;
        } catch (Exception e) {
            return new HashMap<>();
        }
    } /**Fin--getHaveGNSS*/
}
