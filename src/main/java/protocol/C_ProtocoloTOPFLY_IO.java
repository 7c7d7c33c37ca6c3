/*
 * Reads TOPFLY frames (PIONEER or TLP-2, fixed by Iop.S_PROTO at construction) byte by byte from a
 * device connection. It checks each frame against the vehicle id, sends whatever acknowledge the
 * protocol needs and writes OTA commands back on the same stream. Iniciar must run first: it loads
 * the vehicle id into the ACK template, binds the streams and records checksum and tango for
 * duplicate checks, and Reactivar can later rebind fresh streams. Each getTramas call then reads
 * one frame into a StringBuilder and returns its length or a negative status from
 * C_ProtocoloTOPFLY. The ACK array is state carried between frames.
 */
package protocol;

import static protocol.C_ProtocoloTOPFLY.DUPLICADO;
import static protocol.C_ProtocoloTOPFLY.LINK_OUT;
import static protocol.C_ProtocoloTOPFLY.TRAMA_ERROR;
import static protocol.C_ProtocoloTOPFLY.TTL_OUT;

import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/*
    PROTOCOLOS PIONER y TLP-2
    CAN PROTOCOLO PIONEER [ 25 | PI | Pionner | Pioneer | pionner | pIoneer | pionNer ... ]
    CAN PROTOCOLO TLP-2   [ 27 | TLP2 | TLP-2 | tlp-2 | tlp2 | Tlp2 | tlp-2 | TLP-2 | tLP-2 ... ]
 */
public class C_ProtocoloTOPFLY_IO {

    /**
     * Acknowledge template: bytes 0-1 are the header, 2 is the frame type, 5-6 are copied from
     * frame bytes 6-7 and 7-14 hold the vehicle id. All other bytes keep these initial values.
     */
    private final byte [] ACK = {0x00, 0x00, (byte) 0xFF, 0x00, 0x0F, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};/**UNIVERSA ACKNOWLEDGE*/

    private final List<Byte> ACKS;

    private final int HEADER;

    /**
     * Holder shared with the caller. It keeps the last accepted (checksum << 16 | tango) so that a
     * repeated frame can be reported as DUPLICADO.
     */
    private AtomicInteger x_csumprevio;

    private BufferedInputStream x_entt;

    private BufferedOutputStream x_salt;

    /**
     * Per-frame parser state: x_xi counts bytes read, x_xj selects the field phase and x_itera
     * becomes the frame length once that field is read.
     */
    private int x_xi, x_xj, x_len, x_byte, x_csum, x_tango, x_itera, x_razon;

    private int x_ok;
    /**
     * The header byte chosen here applies to every later frame, so Iop.S_PROTO must already be
     * set.
     */
    public C_ProtocoloTOPFLY_IO (List<Byte> _acks) {//PROTOCOLO ----> 0x25=PIONEER  0x27=TLP-2

        ACKS = _acks;

        HEADER = (Iop.S_PROTO == 0)? 0x25: 0x27;/**PROTOCOLO PIONEER 0x25, PROTOCOLO TLP-2 0x27*/

        /**Inicializacion Acknowledge Default*/
        ACK[0] = (byte) HEADER;
        ACK[1] = (byte) HEADER;
    }

    public int Iniciar(long _vid, BufferedInputStream _entt, BufferedOutputStream _salt, int _tipo, int _tango, int _csum, AtomicInteger _csumprevio) {

        ACK[2] = (byte) _tipo;
        x_csumprevio = _csumprevio;
        x_itera = 0;

        try {
            // Pads the decimal id with zeros and reads it back from the right, two digits at a
            // time as hex, into ACK[14] down to ACK[7]. For _vid=123 the string is
            // 00000000000000123, giving ACK[14]=0x23, ACK[13]=0x01 and zeros in the bytes above.
            String y_vid = "00000000000000".concat(String.valueOf(_vid));

            for(int y_i=14, y_j=y_vid.length(), y_k; y_i >=7; y_i--) {

                y_k = Integer.valueOf(y_vid.substring(y_j-2, y_j), 16);
                ACK[y_i] = (byte) y_k;
                y_j = y_j-2;
            }
        } catch (NumberFormatException e) {
            return TRAMA_ERROR;
        }
        // x_itera was just set to 0, so a start that is not a duplicate returns 0.
        return Reactivar(_entt, _salt, _tipo, _tango, _csum);
    }


    public int Reactivar(BufferedInputStream _entt, BufferedOutputStream _salt, int _tipo, int _tango, int _csum) {

        x_entt = _entt;
        x_salt = _salt;

        x_csum = _csum;
        x_tango = _tango;
        ACK[2] = (byte) _tipo;

        // Returns x_itera, the last frame length, unless the given checksum and tango match the
        // stored pair, in which case it returns DUPLICADO.
        return (setTestDuplicacion())? DUPLICADO: x_itera;
    }
    /**Varaible global => x_csum & x_tango*/
    private boolean setTestDuplicacion() {

        // Packs checksum and tango into one int: checksum 0x5A with tango 0x0102 gives 0x005A0102.
        // An equal stored value means the frame repeats the last one, and a different value
        // replaces it. With no holder, nothing counts as a duplicate.
        x_csum <<=16;
        x_csum |=(x_tango&0xFFFF);

        if(x_csumprevio == null) {
            return false;
        }
        if(x_csumprevio.get() == x_csum) {
            return true;
        } else {
            x_csumprevio.set(x_csum);
        }
        return false;
    }

    /**
     * Needs streams bound by Iniciar or Reactivar; before that both fields are null.
     */
    public void Cerrar() throws Exception {

        x_entt.close();
        x_salt.close();
    }

    public int getTango() {
        return x_tango;
    }

    public byte getTipo() {
        return ACK[2];
    }

    public int getTramas(StringBuilder _trama) {

        // x_itera starts at 10 only as a read bound until the length field arrives at byte 5. Each
        // continue jumps to the while test.
        x_csum = x_xi = x_xj = x_len = 0;
        x_itera = 10;

        /*Se reutiliza el StringBuilder recibido*/
        if(!_trama.isEmpty()) {
            _trama.setLength(0);
        }
        try {
            do {

/*Byte=======>*/    x_byte = x_entt.read();
                    // A negative read means the remote side closed the stream.
                    if(x_byte < 0) {

                        return LINK_OUT;
                    }
                    x_xi++;

                    switch(x_xi) {

                        // A first byte that is not the header starts a resync: ErrorTrama looks
                        // for two header bytes in a row. On success x_byte holds the second of
                        // them, so falling into case 2 continues as if that pair were bytes 1-2.
                        case 1: if(x_byte == HEADER) {

                                    continue;
                                }
                                x_ok = ErrorTrama();
                                if(x_ok < 0) {

                                    return x_ok;
                                }
                                x_xi=2;/**Inicia Validacion una segunda vez*/

                        case 2: if(x_byte == HEADER) {// Procesa dos iniciales 2525 ó 2727
                                    continue;
                                }
                                // Puts the rejected start into the builder so the caller can see
                                // it, then abandons the frame.
                                _trama.append(String.valueOf(HEADER)).append(String.format("%02x", x_byte).toUpperCase());/*add invalid trama*/
                                return TRAMA_ERROR;

                        // The type byte starts the checksum. The hex text always begins with the
                        // two header bytes, even after a resync.
                        case 3: _trama.append((HEADER == 0x25)? "2525": "2727").append(String.format("%02x", x_byte).toUpperCase());
                                ACK[2] = (byte)x_byte;
                                x_csum = x_byte;
                                break;

                        default: x_csum += x_byte;
                                 _trama.append(String.format("%02x", x_byte).toUpperCase());/*Concatena la trama entrada*/

                                 // After the type, bytes pass through phases. Phase 0 reads the
                                 // 16-bit big-endian total length from bytes 4-5. Phase 1 puts
                                 // bytes 6-7 into x_tango and ACK[5..6]. Phase 2 checks bytes 8-15
                                 // against the id in ACK[7..14]. Phase 3 looks for the reason
                                 // byte, and phase 4 only sums. A length of 0x00 0x2F stops the
                                 // loop after 47 bytes, headers included.
                                 switch(x_xj) {
/*Longitud*/                     case 0 : if(x_xi == 4) {
                                                x_len = (x_byte << 8);
                                                continue;
                                            }
                                            x_itera = x_len | x_byte;
                                            x_xj =1;
                                            continue;
/*VID*/                        case 1: ACK[x_xi-1] = (byte) x_byte;
                                        if(x_xi == 6) {
                                            x_len = (x_byte << 8);
                                            continue;
                                        }
                                        x_tango = x_len | x_byte;
                                        x_xj = 2;
                                        continue;
/*VID --> 7,8,9,10,11,12,13,14*/       case 2: if(ACK[x_xi-1] != (byte) x_byte) {/*VID  => *byte VID inicio en posicion=7  y termina en posicion=14*/
                                                      return TRAMA_ERROR;
                                        	    }
                                                if(x_xi >= 15) {
                                                   x_xj=3;
                                        	    }
                                                continue;
/*TIPO/RAZÓN*/                          case 3: if(HEADER == 0x25) {//PROTOCOLO PIONEER
                                            if(ACK[2] == 0x14) {/*TIPO*/

                                                if(x_xi < 46) { /*NO GNSS*/  //UBICAR RAZON=x_xi=45
                                                    continue;
                                                } else {//LEE CODIGO RAZON GNSS
                                                    x_razon = x_byte;
                                                }
                                            }
                                    } else if(HEADER == 0x27) {//PROTOCOLO TLP-2
                                 		   if(ACK[2] == 0x04){
                                                 if(x_xi < 17) {/*NO GNSS*/  //UBICAR RAZON=x_xi=17
                                                 	continue;
                                                 } else {//LEE CODIGO RAZON GNSS
                                                 	x_razon = x_byte;
                                                 }
                                             }
                                         }
                                         x_xj = 4;
                                 }
                    }
            } while (x_xi < x_itera);
            /**Final de trama*/
            Acknowledge();
        } catch (SocketTimeoutException e1) {

            return TTL_OUT;
        } catch (IOException e2) {/*Reviso si hubo problemas de desconexion*/

            return LINK_OUT;
        } catch(NumberFormatException e3) {

            return TRAMA_ERROR;
        }
        // Only the low 8 bits of the byte sum are kept: a sum of 0x1A3 gives 0xA3.
        x_csum &=0xFF;/*suma de verificacion*/
        return (setTestDuplicacion())? DUPLICADO: x_itera;/*Retornando la longitud total de la trama*/
    }/**Metodo -- getTramas*/

    /*Limpiador de validacion header tramas*/
    private int ErrorTrama() {

        int y_i=0, y_h = 0;

        try {
            // Looks only at bytes already available, at most 10, so it never blocks. It returns 0
            // as soon as two header bytes arrive back to back, and TRAMA_ERROR if they don't.
            while (x_entt.available() > 0 && y_i<10) {

/*Byte=======>*/    x_byte = x_entt.read();

                    if(x_byte < 0) {

                        return LINK_OUT;
                    }
                    y_h = (x_byte == HEADER)? y_h+1: 0;

                    if(y_h >= 2) {

                        return 0;
                    }
                    y_i++;
            }
        } catch (IOException e) {

            return LINK_OUT;
        }
        return TRAMA_ERROR;
    } /**Metodo -- Error de trama*/

    /**Acknowledge*/
    private void Acknowledge() throws IOException {

        // These two types get a 16-byte reply: the 15-byte template with byte 4 set to 0x10 and
        // the reason byte appended. Any other type is answered with the plain template only if it
        // appears in the list passed to the constructor.
        if( (HEADER == 0x25 && ACK[2] == 0x14) || (HEADER == 0x27 && ACK[2] == 0x04) ) {/**TIPO= 0x14 PIONEER  ó  TIPO= 0x04 PROTOCOLO TLP-2*/

            byte [] y_acka = new byte[16];

            System.arraycopy(ACK, 0, y_acka, 0, ACK.length);

            y_acka[4] = 0x10;                 /*TIPO ACKNOWLEDGE ESPEZIAL*/
            y_acka[15] = (byte) x_razon;/*CODIGO -- x_byte=x_razon*/

            setACK(y_acka);
            return;
        }
        if(!ACKS.contains(ACK[2])) {

                return;
        }
        setACK(ACK);
    }/**Metodo: Acknowledge*/

    /**
     * Synchronized on this object together with setOTA, so an acknowledge and an OTA command sent
     * from different threads never interleave on the stream.
     */
    private synchronized void setACK(byte [] _ack) throws IOException {

        x_salt.write(_ack);
        x_salt.flush();
    }

    /**
     * Turns a hex string into bytes, two characters per byte with the high nibble first: "A1FF"
     * sends 0xA1 and 0xFF. With an odd length the last character is dropped. An empty string sends
     * nothing and returns true. A non-hex character or a failed write returns false.
     */
    public boolean setEnviaOTA(String _ota) {

        if(_ota.isEmpty()) {

            return true;
        }

        boolean y_1=false, y_2=true;
        int y_hx1=0, y_hx2=0;

        try {

            int y_ln = (_ota.length()/2), y_k=0;
            byte [] y_by = new byte[y_ln];

            for(char y_c : _ota.toCharArray()) {


                if(y_2) {

                    y_hx1 = Integer.valueOf(String.valueOf(y_c), 16);
                    y_hx1 <<= 4;
                    y_2 = false;
                } else {

                    y_hx2 = Integer.valueOf(String.valueOf(y_c), 16);
                    y_1 = true;
                    y_2= true;
                }
                if(y_1) {

                    y_by[y_k] = (byte) (y_hx1|y_hx2);
                    y_1 = false;
                    y_k++;
                }
            }
            setOTA(y_by);

            return true;

        } catch (Exception e) {

            return false;
        }
    }

    private synchronized void setOTA(byte [] _bytes) throws Exception {

        x_salt.write(_bytes);
        x_salt.flush();
    }

}  // Fin Clase-Protocolo
