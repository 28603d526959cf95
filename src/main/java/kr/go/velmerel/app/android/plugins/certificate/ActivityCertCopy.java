/*
 * Imports a certificate and key from a PC in two rounds through the protocol object. On creation
 * it builds that object from the shared manager's IP and port, then starts round one on a worker
 * thread to fetch an approval number. The copy button posts a delayed message that starts round
 * two, which fetches the certificate and key and stores them. Worker threads only write the result
 * fields and post numbered messages. The main-thread handler reads those fields to show the number
 * or a toast, and on success returns RESULT_OK and closes.
 */
package kr.go.velmerel.app.android.plugins.certificate;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.selvetra.icrp.KSICRProtocol;
import com.selvetra.ks.KSCertificateManager;

import java.io.IOException;
import java.util.Hashtable;

import kr.go.velmerel.app.R;
import kr.go.velmerel.app.android.util.UtilToast;

/**
 * PC인증서 복사
 *
 */

public class ActivityCertCopy extends Activity {

	/**
	 * Code and message of round one (R1) and round two (R2). The worker threads fill them in
	 * before posting, and the handler toasts messageR1 or messageR2 on failure.
	 */
	private String codeR1 = "";
	private String messageR1 = "";
	private String codeR2 = "";
	private String messageR2 = "";
	
	/**
	 * Certificate and key bytes from round two, passed straight to the storage call.
	 */
	private byte[] userCertByte;
	private byte[] userKeyByte;
	private KSICRProtocol icrp;
	
	/**
	 * Approval number from round one, whose first twelve characters the handler shows in three
	 * groups of four.
	 */
	private String userRandomNumber = "";

    /**
     * Runs on the main thread and switches on msg.what: 1 to 8 report the two rounds, 100 starts
     * round two, and 201 to 205 show QR-related toasts or finish.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	final Context appContext = getApplicationContext();
        	
            switch (msg.what) {
                case 1:                                         //승인번호 생성 성공			
        			// Example: 123456789012 is shown as 1234 - 5678 - 9012.
        			String num1 = userRandomNumber.substring(0, 4);
        			String num2 = userRandomNumber.substring(4, 8);
        			String num3 = userRandomNumber.substring(8, 12);
        			
        			txt_importnum.setText(num1+" - "+num2+" - "+num3);
        			UtilToast.show(appContext, "승인번호 생성이 성공하였습니다.");
                    break;

                case 2:                                         //인증서 복사 성공
               		UtilToast.show(appContext, "인증서 가져오기가 성공하였습니다.");
               		// The calling list screen reloads its certificates on RESULT_OK.
               		setResult(RESULT_OK);                           
                    finish();
                    break;

                case 3:                                         //인증서 승인번호 생성 실패
                    UtilToast.show(appContext, messageR1);
                    break;

                case 4:                                         //인증서 복사 실패
                    UtilToast.show(appContext, messageR2);
                    break;

                case 5:                                         //인증서 저장 실패
                	UtilToast.show(appContext, "인증서 저장에 문제가 생겼습니다.");
                    break;

                // Round-one code PT118 arrives here and shows no toast.
                case 6:                                         //인증서 승인번호 생성 오류(PT118)
                    break;

                // Posted when round two returns PT115.
                case 8:                                         //PC용 인증서 저장시 오류
                	UtilToast.show(appContext, "인증서 내보내기를 하는 기기의 인증서 내보내기 과정을 먼저 수행하세요.");
                    break;

                // Posted by the copy button one second after the press.
                case 100:                                   	//인증서 복사기능 실행(PC)
                	copyCert();
                    break;

                case 101:
                    break;
                        
                case 201:                                     	//QR_인증서 복사 성공
                	UtilToast.show(appContext, "QR인증서 복사 성공");
               		setResult(RESULT_OK);                           
                    finish();
                break;

                case 202:                                     	//인증서 저장 실패
                	UtilToast.show(appContext, "인증서 저장 실패");
                break;

                case 203:                                     	//QR코드 해석 실패
                	UtilToast.show(appContext, "올바른 QR코드가 아닙니다");
                break;

                case 204:                                     	//QR 인증서 복사 실패
                	UtilToast.show(appContext, "QE 복사 실패");
                break;

                case 205:                                     	//QR코드 촬영 취소
                	UtilToast.show(appContext, "QR코드 촬영을 취소 하였습니다");
                break;
            }
        }
    };

    private TextView txt_importnum;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cert_copy);
		// The port from the shared manager is parsed as an int, so a non-numeric value throws
		// NumberFormatException here.
		icrp = new KSICRProtocol(CertManager.getInstance().getIp(), Integer.parseInt(CertManager.getInstance().getPort()));
		
		txt_importnum = findViewById(R.id.txt_importnum);
		
		findViewById(R.id.btn_cert_copy_pc).setOnClickListener(ClickListener_CopyPC);
		
		// Round one starts at once, so the approval number can be shown before the user presses
		// copy.
		makeCertNumber();
	}

	/**
	 * Message 100 is posted with a one-second delay instead of calling copyCert directly.
	 */
	private View.OnClickListener ClickListener_CopyPC = new View.OnClickListener() {
		@Override
         public void onClick(View v) {
			// 파일 인증서 복사
			handler.sendMessageDelayed(handler.obtainMessage(100), 1000);
		}
	};
	
	/**
	 * Runs round two on a new thread. import2 returns CODE and MESSAGE, plus CERT and KEY on
	 * SC201. On SC201 it saves them with the app-storage call on Android 11 (R) and newer, or with
	 * the protocol object otherwise. It posts 2 on success and 5 on IOException. PT115 posts 8,
	 * and any other code posts 4.
	 */
	private void copyCert() {
	    new Thread(new Runnable()
        {
            public void run()
            {
                Hashtable hashtableR2 = new Hashtable();
                hashtableR2 = icrp.import2();
                
                codeR2 = (String) hashtableR2.get("CODE");
                messageR2 = (String) hashtableR2.get("MESSAGE");
                
                if (codeR2.equals("SC201")) {
                	userCertByte = (byte[]) hashtableR2.get("CERT");
                	userKeyByte = (byte[]) hashtableR2.get("KEY");

                    try {
                    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ){
						KSCertificateManager.saveCertAndKeytoApp(userCertByte, userKeyByte, ActivityCertCopy.this);
                        } else {
						icrp.saveCertAndKey(userCertByte, userKeyByte, ActivityCertCopy.this);
                        }
						handler.sendMessage(handler.obtainMessage(2));
                    } catch (IOException e) {
                        handler.sendMessage(handler.obtainMessage(5));
                    }
                } else if (codeR2.equals("PT115")) {
                    handler.sendMessage(handler.obtainMessage(8));
                } else {
                    if (codeR2.equals("NT300")) {
                        // NT300 replaces the returned message with a fixed network-failure text
                        // before the toast.
                        codeR2 = "네트워크 오류";
                        messageR2 = "네트워크 접속이 실패 하였습니다.";
                        handler.sendMessage(handler.obtainMessage(4));
                    } else {
                        handler.sendMessage(handler.obtainMessage(4));
                    }
                }
            }
        }).start();
    }
		
    /**
     * Runs round one on a new thread. import1 returns CODE, MESSAGE and RANDOMNUMBER, which are
     * stored before the post so the handler reads this round's values. SC200 posts 1, PT118 posts
     * 6, and any other code posts 3; NT300 first swaps in a fixed network message.
     */
    private void makeCertNumber() {
        new Thread(new Runnable()
        {
            public void run()
            {
                Hashtable hashtableR1 = new Hashtable();
                hashtableR1 = icrp.import1();
                
                codeR1 = (String) hashtableR1.get("CODE");
                messageR1 = (String) hashtableR1.get("MESSAGE");
                userRandomNumber = (String) hashtableR1.get("RANDOMNUMBER");
                
                if (codeR1.equals("SC200")) {
                    handler.sendMessage(handler.obtainMessage(1));
                } else if (codeR1.equals("PT118")) {
                    handler.sendMessage(handler.obtainMessage(6));
                } else {
                    if (codeR1.equals("NT300")) {
                        codeR1 = "네트워크 오류";
                        messageR1 = "네트워크 접속이 실패 하였습니다.";
                        handler.sendMessage(handler.obtainMessage(3));
                    } else {
                        handler.sendMessage(handler.obtainMessage(3));
                    }
                }
            }
        }).start();
    }
}
