/*
 * Stand-in for the public-certificate toolkit's relay client (the toolkit is not served): asks the
 * certificate relay (host, port) for an approval number (import1), then for the certificate and
 * key that a PC sent for that number (import2), and saves them to external storage's NPKI folder
 * (saveCertAndKey). It speaks the relay stand-in's protocol (com.selvetra.icrp.server.RelayServer):
 * one request per connection, data streams, the answer's CODE and MESSAGE first.
 */
package com.selvetra.icrp;

import android.content.Context;
import android.os.Environment;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.cert.X509CertificateHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

public class KSICRProtocol {

    private static final int TIMEOUT_MILLIS = 10000;

    private final String host;
    private final int port;
    /** The approval number import1 got, which import2 asks for. */
    private String number = "";

    public KSICRProtocol(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** CODE "SC200" with RANDOMNUMBER (12 digits), the relay's error CODE, or "NT300" (no relay). */
    public Hashtable import1() {
        Hashtable result = new Hashtable();
        try (Socket socket = connect()) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF("IMPORT1");
            out.flush();
            DataInputStream in = answer(socket, result);
            if ("SC200".equals(result.get("CODE"))) {
                number = in.readUTF();
                result.put("RANDOMNUMBER", number);
            }
        } catch (IOException e) {
            networkError(result);
        }
        return result;
    }

    /** CODE "SC201" with CERT and KEY, "PT115" while the PC has not sent them, another error CODE, or "NT300". */
    public Hashtable import2() {
        Hashtable result = new Hashtable();
        try (Socket socket = connect()) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF("IMPORT2");
            out.writeUTF(number);
            out.flush();
            DataInputStream in = answer(socket, result);
            if ("SC201".equals(result.get("CODE"))) {
                result.put("CERT", readBytes(in));
                result.put("KEY", readBytes(in));
            }
        } catch (IOException e) {
            networkError(result);
        }
        return result;
    }

    /** Saves the pair as NPKI/<CA>/USER/<subject>/signCert.der + signPri.key on external storage. */
    public void saveCertAndKey(byte[] cert, byte[] key, Context context) throws IOException {
        X509CertificateHolder holder = new X509CertificateHolder(cert);
        RDN[] ca = holder.getIssuer().getRDNs(BCStyle.O);
        File dir = new File(Environment.getExternalStorageDirectory(), "NPKI/"
                + (ca.length > 0 ? IETFUtils.valueToString(ca[0].getFirst().getValue()) : RFC4519Style.INSTANCE.toString(holder.getIssuer()))
                + "/USER/" + RFC4519Style.INSTANCE.toString(holder.getSubject()));
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "signCert.der"))) {
            out.write(cert);
        }
        try (OutputStream out = new FileOutputStream(new File(dir, "signPri.key"))) {
            out.write(key);
        }
    }

    private Socket connect() throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    private static DataInputStream answer(Socket socket, Hashtable result) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        result.put("CODE", in.readUTF());
        result.put("MESSAGE", in.readUTF());
        return in;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    private static void networkError(Hashtable result) {
        result.put("CODE", "NT300");
        result.put("MESSAGE", "중계 서버에 접속할 수 없습니다.");
    }
}
