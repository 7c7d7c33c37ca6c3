package protocol;

import iop.Iop;

/*
    PROTOCOLO : PIONNER, TLP-2
    CAN PROTOCOLO PIONEER [ 25 | PI | Pionner | Pioneer | pionner | pIoneer | pionNer ... ]
    CAN PROTOCOLO TLP-2   [ 27 | TLP2 | TLP-2 | tlp-2 | tlp2 | Tlp2 | tlp-2 | TLP-2 | tLP-2 ... ]
 */
public class C_Protocolo {

    private String [] PROTO = {"PIONEER", "TLP-2"};

    public C_Protocolo (String _p) {

        // A null or unrecognised value leaves Iop.S_PROTO unchanged, so the previous selection
        // stays in force.
        if(_p == null) {
            return;
        }
        switch (_p.trim().toUpperCase()) {
            case "25":
            case "PI":
            case "PIONNER":
            case "PIONEER":
                Iop.S_PROTO = 0;
                break;
            case "27":
            case "TLP2":
            case "TLP-2":
                Iop.S_PROTO = 1;
        }
    }

    public String getProtocolo() {

         // Guards the index into PROTO, where 0 is PIONEER and 1 is TLP-2.
         if(Iop.S_PROTO < 0) {
             return "PROTOCOLO INVALIDO";
         }
         if(Iop.S_PROTO >= PROTO.length) {
             return "PROTOCOLO INVALIDO";
         }
         return PROTO[Iop.S_PROTO];
    }
}
