/*
 * Runs the first read on a newly accepted device socket. A reusable worker parses the opening
 * TOPFLY frame, acknowledges it and passes the socket, its streams and a JSON summary to
 * C_Contenedor.setHandShake. On failure it closes the socket and reports the address through
 * setRechazados. run always pushes the worker back onto the stack given at construction, and
 * Activar must load a new socket before it runs again. The parser follows
 * C_ProtocoloTOPFLY_IO.getTramas but takes the vehicle id from the frame instead of checking it.
 */
package protocol;

import connections.C_Contenedor;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;
import org.slf4j.Logger;

public class R_ProtocoloTOPFLY_HS implements Runnable {

    private final Logger LOG = C_Logger.getLogger(R_ProtocoloTOPFLY_HS.class);

    /**
     * Filled from the frame: bytes 0-1 are the header, 2 the type, 5-6 come from frame bytes 6-7
     * and 7-14 are the vehicle id bytes.
     */
    private final byte [] ACK = {0x00, 0x00, (byte) 0xFF, 0x00, 0x0F, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};/**UNIVERSA ACKNOWLEDGE*/

    private final StringBuilder TRAMA = new StringBuilder();

    private final C_Contenedor CONTAINER;

    private final List<Byte> ACKS;

    private final Stack<R_ProtocoloTOPFLY_HS> STACK_HS;

    private final short HILO;

    private final int HEADER;

    private Socket x_soc;

    private String x_ip="";

    private int x_byte, x_razon=-1;

    private long x_vid=0L;

    /**
     * x_itera=70 is only a read bound until the frame's length field replaces it.
     */
    private int x_xi=0, x_xj=0, x_tango=0, x_csum=0, x_len=0, x_itera=70;

    public R_ProtocoloTOPFLY_HS(Stack<R_ProtocoloTOPFLY_HS> _stack, C_Contenedor _conte, int _nr) {

        CONTAINER = _conte;
        // The acknowledge list is fixed here, from the protocol and config that are active at
        // construction.
        ACKS = new C_ProtocoloTOPFLY().getNeedACK();
        STACK_HS = _stack;

        HEADER = (Iop.S_PROTO == 0)? 0x25: 0x27;/**PROTOCOLO PIONEER 0x25, PROTOCOLO TLP-2 0x27*/

        /**Inicializacion Acknowledge Default*/
        ACK[0] = (byte) HEADER;
        ACK[1] = (byte) HEADER;
        HILO = (short) _nr;
    }

    /**
     * Must be called before each run, because it clears the parser state left by the previous
     * handshake.
     */
    public void Activar(Socket _soc, String _ip) {

        x_soc = _soc;
        x_ip = _ip;

        x_vid=0L;
        x_xi=0;
        x_xj=0;
        x_tango=0; x_csum=0; x_len=0; x_itera=70;
    }

    @Override
    public void run() {

        LOG.info(" [POP] --> Run HandShake-"+HILO);
        try {

            BufferedInputStream y_entt = new BufferedInputStream(x_soc.getInputStream());
            BufferedOutputStream y_salt = new BufferedOutputStream(x_soc.getOutputStream());

            if(x_soc.isConnected()) {

                // The summary gains the client address under "ip" and is passed on together with
                // the socket and streams, which stay open.
                JSONObject y_handshake = getHandShake(y_entt, y_salt);

                CONTAINER.setHandShake(x_soc, y_entt, y_salt, y_handshake.put("ip", x_ip));
            } else {

                setSocketOFF();
                CONTAINER.setRechazados(x_ip, 0L);
            }
        } catch (Exception e) {

            setSocketOFF();
            CONTAINER.setRechazados(x_ip, 0L);

            LOG.error("Hilo de HandShake-"+HILO+" : "+e.getMessage());
        } finally {
            // Runs after both success and failure, returning this worker to the pool.
            STACK_HS.push(this);
            LOG.info("[PUSH] <-- Run HandShake-"+HILO);
        }
    }

    private void setSocketOFF() {

        try {

            if(!x_soc.isClosed()) {
                x_soc.close();
            }
        } catch (IOException e) {
            LOG.error("socket close");
        }
    }

    public JSONObject getHandShake(BufferedInputStream _entt, BufferedOutputStream _salt) throws Exception {

        if(!TRAMA.isEmpty()) {

            TRAMA.setLength(0);
        }
        try {
            do {
/*Byte=======>*/    x_byte = _entt.read();
                    if(x_byte < 0) {

                        throw new Exception("HandShake Desconecion Remota");
                    }
                    x_xi++;

                    switch(x_xi) {

                        case 1: if(x_byte == HEADER) {
                                    continue;
                                }
                                if(x_byte == 0x24) {

                                    // A leading 0x24 skips parsing and sends no acknowledge; it
                                    // returns only a code from 1 to 4. Math.random()*10+1
                                    // truncates to 1..10, then mod 4 plus 1 applies: 0.35 gives 4,
                                    // then 0, then code 1.
                                    return  new JSONObject().put("code", ((int)(Math.random()*10+1)%4)+1);
                                }
                                // Resync as in the I/O reader. After two header bytes in a row,
                                // case 2 sees a header and goes on; if none are found, an
                                // exception ends the handshake.
                                ErrorTrama(_entt);
                                x_xi=2;/**Inicia Validacion una segunda vez por dos iniciales 2525 ó 2727*/

                        case 2: if(x_byte == HEADER) {// Procesa dos iniciales 2525 ó 2727
                                    continue;
                                }
                                throw new Exception("Header Invalidos para la trama HandShake");

                        case 3: x_csum = x_byte;
                                TRAMA.append((HEADER == 0x25)? "2525": "2727").append(String.format("%02x", x_byte).toUpperCase());
                                ACK[2] = (byte)x_byte;
                                break;

                        // Same phases as getTramas: length at bytes 4-5, bytes 6-7 into x_tango
                        // and ACK[5..6], then bytes 8-15 stored as the vehicle id.
                        default: x_csum += x_byte;
                                 TRAMA.append(String.format("%02x", x_byte).toUpperCase());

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
/*VID --> 7,8,9,10,11,12,13,14*/       case 2: ACK[x_xi-1] = (byte) x_byte;
                                            if(x_xi < 15) { /*VID  => *byte* VID inicio en posicion=7  y termina en posicion=14*/

                                                continue;
                                            }
                                            // By now TRAMA holds 14 hex characters for header,
                                            // type and bytes 4-7, so substring(14) is the 16 id
                                            // digits, read as decimal. Id bytes 00..00 01 23 give
                                            // "0000000000000123", which is vid 123. A digit from A
                                            // to F makes the parse throw and ends the handshake.
                                            x_vid = Long.parseLong(TRAMA.substring(14));
                                            x_xj=3;
                                            continue;
/*TIPO/RAZÓN*/                          case 3: if(ACK[2] == 0x14) {/*TIPO*/

                                                if(x_xi < 46) { /*NO GNSS*/  //UBICAR RAZON=x_xi=45
                                                     continue;
                                                } else {//LEE CODIGO RAZON GNSS
                                                    x_razon = x_byte;
                                                }
                                            }
                                            x_xj = 4;
                                 }
                    }
            } while (x_xi < x_itera);
        } catch (SocketTimeoutException e1) {

            throw new Exception("Handshake Time Out");
        } catch (IOException e2) {/*Reviso si hubo problemas de desconexion*/

            throw new Exception("HandShake Desconecion Remota");
        } catch (Exception e3) {

            // Exceptions thrown inside the loop also land here and keep their message.
            throw new Exception(e3.getMessage());
        }
        Acknowledge(_salt);
        // The checksum is the low 8 bits of the sum of all bytes from the type on. The keys tipo,
        // tango and csum match parameters of C_ProtocoloTOPFLY_IO.Iniciar.
        x_csum &=0xFF;
        return new JSONObject().put("vid", x_vid).put("tipo", ACK[2]).put("tango", x_tango).put("csum", x_csum).put("trama", TRAMA.toString());
    }/**Metodo -- HandShake*/

    /*Limpiador de validacion header tramas*/
    private void ErrorTrama(BufferedInputStream _entt) throws Exception {

        int y_i=0, y_h=0;
        LOG.info("Inicio Header con caracter extrano, Byte: "+ x_byte);

        // Scans only bytes already buffered, at most 10, so it never waits on the socket.
        while (_entt.available() > 0 && y_i<10) {
/*Byte=======>*/    x_byte = _entt.read();
                    if(x_byte < 0) {

                        throw new Exception("Validacion de Header en HandShake Interrumpido");
                    }
                    y_h = (x_byte == HEADER)? y_h+1: 0;

                    if(y_h >= 2) {

                        return;
                    }
                    y_i++;
        }
        throw new Exception("Header Invalido para la trama HandShake");
    } /**Metodo -- Error de trama*/

    /**Acknowledge*/
    private void Acknowledge(BufferedOutputStream _salt) throws Exception {

        try {

            // Same reply rules as C_ProtocoloTOPFLY_IO: a 16-byte special acknowledge carrying the
            // reason for these types, the plain template for types listed in ACKS, and nothing
            // otherwise. A failed write ends the handshake.
            if( (HEADER == 0x25 && ACK[2] == 0x14) || (HEADER == 0x27 && ACK[2] == 0x04) ) {/**TIPO= 0x14 PIONEER  ó  TIPO= 0x04 PROTOCOLO TLP-2*/

                byte [] y_acka = new byte[16];
                System.arraycopy(ACK, 0, y_acka, 0, ACK.length);
                y_acka[4] = 0x10;                 /*TIPO ACKNOWLEDGE ESPEZIAL*/
                y_acka[15] = (byte) x_razon;/*CODIGO -- x_byte=x_razon*/

                _salt.write(y_acka);
                _salt.flush();
                return;
            }
            if(!ACKS.contains(ACK[2])) {

                return;
            }
            _salt.write(ACK);
            _salt.flush();
        } catch (IOException e) {
            throw new Exception("No se pudo concretar Acknowledge en Handshake");
        }
    }/**Metodo: Acknowledge*/

}  // Fin Clase-Register-HandShake
