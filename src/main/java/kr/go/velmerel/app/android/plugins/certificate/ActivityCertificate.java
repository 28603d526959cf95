/*
 * Lists the certificates held by the shared certificate manager and signs with the one the user
 * picks. Creation starts the manager's setup with this screen as listener. When setup succeeds,
 * the list loads directly on Android 13 and newer, or once storage permissions are granted on
 * older versions. Tapping an entry stores its index and 20 fresh random bytes in the manager, then
 * opens the secure keypad. The keypad result is decrypted into a password that produces a CMS
 * signature and a getRandom_T value, both returned Base64-encoded. Long-press deletes a
 * certificate, and the copy button opens the PC import screen.
 */
package kr.go.velmerel.app.android.plugins.certificate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.selvetra.ks.KSBase64;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHex;
import com.selvetra.ks.KSSign;
import com.quarira.transkey.TransKeyCipher;

import java.security.SecureRandom;
import java.util.ArrayList;

import kr.go.velmerel.app.R;
import kr.go.velmerel.app.android.util.UtilPermission;
import kr.go.velmerel.app.android.util.UtilToast;

import org.apache.cordova.LOG;

public class ActivityCertificate extends Activity implements CertManager.CertManagerListener {

	private static final String TAG = "ActivityCertificate";
	
	/**
	 * REQ_PERMISSION tags the storage-permission request; the other two codes are matched in
	 * onActivityResult.
	 */
	private final int REQ_PERMISSION = 1;
	private final int REQ_CERT_CHECK = 2;
	private final int REQ_CERT_COPY = 3;
	
	private ListView certList;
	
	/* 앱 권한 설정 화면을 갔을 경우 예외처리를 위함 */
	private Boolean settingStatus = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certificate);
	
		// Setup starts here, but the list is loaded later from onFinishedSetup, not in onCreate.
		CertManager.getInstance().init(this, this);

		findViewById(R.id.btn_cert_copy).setOnClickListener(ClickListener_CertCopy);
		
		certList = findViewById(R.id.usercertlist);
		certList.setAdapter(new CertItemAdapter());
		certList.setOnItemClickListener(ItemClickListener_UserCert);
		certList.setOnItemLongClickListener(ItemLongClickListener_UserCert);
	}

	@Override
	protected void onResume() {
		super.onResume();

		/* 권한 설정 화면에서 돌아온 경우 권한을 다시 확인 */
		if(settingStatus) {
			settingStatus = false;
			// From Android 13 (TIRAMISU) on, the storage permissions are not checked. Below it,
			// both must now be granted or the screen closes.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				loadCertList();
			} else if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				loadCertList();
			} else {
				finish();
			}
		}
	}

	/**
	 * Messages from the manager are ignored.
	 */
	@Override
	public void onMessage(String msg) {
	}
	
	@Override
	public void onFinishedSetup(boolean result) {
		// A false result loads nothing, so the list stays empty.
		if(result) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {			
				loadCertList();
			} else {
				String[] permissions = new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE
				};

				if(UtilPermission.check(this, permissions)) {
					loadCertList();
				} else {
					UtilPermission.request(this, permissions, REQ_PERMISSION);
				}
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Stays true unless a result is denied below Android 13, so on Android 13 and newer the
		// list always loads. An empty results array also counts as granted.
		boolean granted = true;
		for(int i=0; i<grantResults.length; i++) {
			int grantResult = grantResults[i];
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				if(grantResult == PackageManager.PERMISSION_DENIED) {
					granted = false;
					break;
				}
			}
		}
		
		if(granted) {
			loadCertList();
		} else {
			// On denial, a dialog either opens app settings or closes the screen.
			showDialogForPermissionSetting("서비스 이용을 위한 권한이 필요합니다.");
		}
	}
	
    /***
     * 권한 설정창으로 이동 
     */
    private void showDialogForPermissionSetting(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("앱 권한");
        builder.setMessage(message);

		//뒤로가기 키로 다이얼로그가 취소되지 않도록 함.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        // Returning true marks Back as handled; other keys get default handling.
		        return keyCode == KeyEvent.KEYCODE_BACK;
		    }
		});
        
        builder.setPositiveButton("권한설정", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Set before leaving for settings so onResume checks the permissions again on
              // return.
              settingStatus = true;
              
              Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, 
            		  Uri.parse("package:" + getPackageName()));
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(intent);
            }
        });

        builder.setNegativeButton("취소", new DialogInterface.OnClickListener(){
        	@Override
        	public void onClick(DialogInterface dialogInterface, int i) {
        		// Cancelling closes this screen without loading the list.
        		finish();
        	}
        });
        builder.create().show();
    }

	/* 전자서명 결과를 문자열로 생성 */
	private String makeValue(String decPasswd) {
		try {
			KSCertificate cert = CertManager.getInstance().getSelect();
			byte[] random = CertManager.getInstance().getRandom();
			// The decrypted password arrives as hex, so "4142" becomes the bytes 0x41 0x42.
			byte[] passwd = KSHex.decode(decPasswd);
			// The signed text is a fixed sample message, encoded with the platform default
			// charset.
			byte[] msg = "this is plain msg. 전자서명 원문입니다.".getBytes();

			// Both calls use the selected certificate, the random bytes stored at tap time and the
			// password. A KSException from either is reported as a wrong password.
			byte[] vidBytes		= KSCertificateManager.getRandom_T(cert, random, passwd);
			byte[] signBytes	= KSSign.cmsByteSign_T(cert, msg, random, passwd);

			if (signBytes != null && signBytes.length != 0) {
				String result = "signResult\n\n" + new String(KSBase64.encode(signBytes)) + "\n\n";
				return vidBytes != null && vidBytes.length != 0
						? result + "vidResult\n\n" + new String(KSBase64.encode(vidBytes)) : result;
			}
			UtilToast.show(getApplicationContext(), "Error");
		} catch (KSException e) {
			LOG.e(TAG, "KSException Wrong Certification Password");
			UtilToast.show(getApplicationContext(), "인증서 암호가 잘못 되었습니다.");
		}
		return null;
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		/* 사용자 선택 인증서 확인 */
		if (requestCode == REQ_CERT_CHECK) {
			// Any result code other than RESULT_CANCELED is handled as finished keypad input.
			if (resultCode != RESULT_CANCELED) {
				/* mTK_cipherDataEx(String) :보안키패드 입력값 암호화 데이터 */
				String cipherDataEx = data.getStringExtra("mTK_cipherDataEx");
				/* mTK_secureKey(byte[]) : SEED 암호화 Cipher(보안키패드 입력값 복호화)를 위한 키정보 */
				byte[] secureKey = data.getByteArrayExtra("mTK_secureKey");
				/* mTK_dummyData (String) : 보안키패드 출력 dummy 데이터 */
				data.getStringExtra("mTK_dummyData");

				try {
					TransKeyCipher transkeyCipher = new TransKeyCipher("SEED");
					/* Secure Key 설정 */
					transkeyCipher.setSecureKey(secureKey);
					// Decrypts the keypad ciphertext with the SEED key from the result, giving the
					// hex password used below.
					String decPasswd = transkeyCipher.getPBKDF2DataEncryptCipherDataEx(cipherDataEx);

					try {
						KSCertificate cert = CertManager.getInstance().getSelect();
						// These are the bytes stored when the item was tapped, so the keypad and
						// the signing share them.
						byte[] random = CertManager.getInstance().getRandom();			
						byte[] passwd = KSHex.decode(decPasswd);
						byte[] msg = "this is plain msg. 전자서명 원문입니다.".getBytes();

						byte[] vidBytes		= KSCertificateManager.getRandom_T(cert, random, passwd);
						byte[] signBytes	= KSSign.cmsByteSign_T(cert, msg, random, passwd);
						
						// An empty signature shows a toast and keeps the screen open.
						if (signBytes == null || signBytes.length == 0) {
							UtilToast.show(getApplicationContext(), "Error");
						} else {
							// The results are added to the intent that started this screen and
							// returned with RESULT_OK; vidResult is added only when non-empty.
							Intent intent = getIntent();
							intent.putExtra("signResult", new String(KSBase64.encode(signBytes)));
	
							if (vidBytes != null && vidBytes.length != 0) {
								intent.putExtra("vidResult", new String(KSBase64.encode(vidBytes)));
							}
							setResult(RESULT_OK, intent);
	
							finish();
						}
					} catch (KSException e) {
						LOG.e(TAG, "Wrong Certification Password");
						UtilToast.show(getApplicationContext(), "인증서 암호가 잘못 되었습니다.");
						// A wrong password returns RESULT_CANCELED and closes.
						setResult(RESULT_CANCELED, getIntent());
						finish();
					}

				} catch (Exception e) {
					// Any other failure, such as in the SEED decryption, also returns
					// RESULT_CANCELED and closes.
					LOG.e(TAG, "Certification Error");
					setResult(RESULT_CANCELED, getIntent());
					finish();
				}

			} else {
				if (data != null) {
					/* mTK_errorMessage (String) : 오류 메시지 */
					data.getStringExtra("mTK_errorMessage");
				}
			}
		} else if(requestCode == REQ_CERT_COPY) {
			// Only a successful copy reloads the list.
			if(resultCode == RESULT_OK) {
				loadCertList();
			}
		}
	}

	/**
	 * Clears the adapter, then refills it from the manager if the manager returns a non-empty
	 * list. A null or empty list leaves it cleared.
	 */
	private void loadCertList() {
		if(certList != null) {
			CertItemAdapter adapter = (CertItemAdapter)certList.getAdapter();
			if(adapter != null) {
				adapter.clear();
			}
			
			ArrayList<CertItem> list = CertManager.getInstance().getCerts();
			if(list != null && list.size() != 0) { 
				adapter.setItems(list);
			}
		}
	}

	private View.OnClickListener ClickListener_CertCopy = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), ActivityCertCopy.class);
			startActivityForResult(intent, REQ_CERT_COPY);
		}
	};
	
	private AdapterView.OnItemClickListener ItemClickListener_UserCert = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// onActivityResult reads these bytes back from the manager for signing, so they are
			// stored before the keypad starts.
			final byte[] random = new byte[20];
			new SecureRandom().nextBytes(random);
			// The list position is the index into the manager's certificates.
			CertManager.getInstance().setSelect(position);
			CertManager.getInstance().setRandom(random);
			
			Intent intent = TranKeyPad.getIntentParam(ActivityCertificate.this, random);
			startActivityForResult(intent, REQ_CERT_CHECK);
		}
	};
	
	private AdapterView.OnItemLongClickListener ItemLongClickListener_UserCert = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCertificate.this)
		     		.setTitle("인증서 삭제확인")
					.setMessage("인증서를 삭제 하시겠습니까?")
		     		.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// deleteCert returning 0 counts as success, and only then is the
								// list reloaded.
								if(KSCertificateManager.deleteCert(CertManager.getInstance().getCert(position)) == 0) {
									UtilToast.show(getApplicationContext(), "인증서 삭제에 성공하였습니다.");
									loadCertList();
								} else {
									UtilToast.show(getApplicationContext(), "인증서 삭제에 실패하였습니다.");
								}
							}
						})
					.setNegativeButton("취소",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
			
			builder.create();
			builder.show();
			
			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	};
}
