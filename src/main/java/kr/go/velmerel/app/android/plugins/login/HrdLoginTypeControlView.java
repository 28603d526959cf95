/*
 * Drives the three-tab login-type header of the login screen and the form fields that depend on
 * the chosen tab, looking up every view from the given Activity. The constructor binds views and
 * attaches listeners, loads the colour palette, restores the auto-login checkbox from preferences
 * and then selects PERSON, so colours are ready before the first repaint. Tapping a tab repaints
 * the header, shows or hides the number field, agent checkbox and ID/password-find controls, then
 * forwards the chosen type to the listener; checkbox changes are forwarded as auto-login
 * decisions. The getters let the owner read the typed values and the agent flag.
 */
package kr.go.velmerel.app.android.plugins.login;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import kr.go.velmerel.app.R;
import kr.go.velmerel.app.android.util.UtilPreference;

/**
 * Class : 로그인 상단의 타입을 선택하는 컨트롤러
 */
public class HrdLoginTypeControlView {

    /**
     * Callback to the owner: changeLoginType receives the tab picked by the user and
     * changeAutoLogin the new state of the auto-login checkbox. The constructor's initial PERSON
     * selection does not go through changeLoginType here.
     */
    interface EventListener_LoginType {
        void changeLoginType(LoginType type);
        void changeAutoLogin(boolean decision);
    }

    /**
     * Auto-login checkbox; its state is restored from the AUTO_LOGIN_B preference in the
     * constructor, yet all three login types set it to GONE.
     */
    private android.widget.CheckBox cbLogin;
    private android.widget.EditText et_ID;
    private android.widget.EditText et_PW;
    /**
     * Management-number field, hidden for PERSON and shown with a type-specific hint for COMPANY
     * and TRAINING; getNumber reads it.
     */
    private android.widget.EditText et_Number;
    /**
     * Proxy-participation checkbox read by checkAgent; visible only for COMPANY and TRAINING.
     */
    private android.widget.CheckBox cbLoginAgent;
    /**
     * Visible only for PERSON.
     */
    private android.widget.TextView tvCertInfo;

    /**
     * These four and the parent container of btnEsignService are shown only for PERSON and hidden
     * for the other two types.
     */
    private android.widget.ImageView ivLoginIdPwFind;
    private android.widget.TextView tvLoginIdPwFind;
    private android.widget.Button btnLoginIdFind;
    private android.widget.Button btnLoginPwFind;
    private android.widget.ImageButton btnEsignService;


    /**
     * Tab labels; their view ids are what the click listener switches on to pick a LoginType.
     */
    private android.widget.TextView tvTSPerson;
    private android.widget.TextView tvTSCompany;
    private android.widget.TextView tvTSTraining;
    // 상단 라인(선택 표시)
    private android.view.View vTSLineTopLinePerson;
    private android.view.View vTSLineTopLineCompany;
    private android.view.View vTSLineTopLineTraining;
    // 중간 라인
    private android.view.View vTSLineMiddleLine0;
    /**
     * Divider indices pair with tabs: the selected tab colours the two next to it, so PERSON uses
     * 0 and 1, COMPANY 1 and 2, TRAINING 2 and 3, with 1 and 2 shared between neighbours.
     */
    private android.view.View vTSLineMiddleLine1;
    private android.view.View vTSLineMiddleLine2;
    private android.view.View vTSLineMiddleLine3;
    // 밑에 라인
    private android.view.View vTSLineBottomLinePerson;
    /**
     * Every bottom line is painted colorLineSelect and only the selected tab's one is switched to
     * colorLineClear.
     */
    private android.view.View vTSLineBottomLineCompany;
    private android.view.View vTSLineBottomLineTraining;

    /**
     * Palette filled by initColor; until it runs every value is 0, which paints as fully
     * transparent, so the constructor loads it before the first changeLoginType.
     */
    private int colorLineSelect;
    private int colorLineDeSelect;
    /**
     * Comes from the loginBottomLineSelect resource and marks the selected tab's bottom line.
     */
    private int colorLineClear;
    private int colorTextSelect;
    private int colorTextDeSelect;
    private int colorTextBackSelect;
    private int colorTextBackDeSelect;

    /** 실제 사용하는 리스너 */
    private EventListener_LoginType mListener;

    /***
     * @description 객체를 처음 생성할 때 자동으로 호출되는 메서드
     */
    public HrdLoginTypeControlView(Activity activity, EventListener_LoginType listener) {
        // Must be set before the saved auto-login state is restored below, because that restore
        // can fire the checkbox listener, which forwards to mListener.
        mListener = listener;

        // Views are bound first; changeLoginType at the end dereferences all of them.
        initView(activity);
        initColor(activity.getApplicationContext());

        if (cbLogin != null) {
            // CompoundButton only notifies its listener when the state actually changes, so if the
            // stored value differs from the layout's initial state, the listener attached in
            // initView fires changeAutoLogin with it.
            cbLogin.setChecked(UtilPreference.getBoolean(activity.getApplicationContext(), UtilPreference.PreferenceType.AUTO_LOGIN_B));
        }

        // Default selection; it repaints the header and form through the private method only, so
        // mListener.changeLoginType is not called for it.
        changeLoginType(LoginType.PERSON);
    }

    /**
     * @description 로그인 타입을 변경하는 메소드
     */
    private void changeLoginType(LoginType type) {

        // null arrives when the click listener saw a view id that is none of the three tabs; the
        // header and form are then left as they were.
        if(type == null) {return;}

        {
            // Reset every header element to its unselected look first, because each case below
            // paints only the newly selected tab; without this the previous tab's top line,
            // dividers and label colours would stay highlighted.
            this.vTSLineTopLinePerson                   .setVisibility(HrdLoginTypeControlView.this.vTSLineTopLinePerson.INVISIBLE);
            this.vTSLineTopLineCompany                  .setVisibility(HrdLoginTypeControlView.this.vTSLineTopLineCompany.INVISIBLE);
            this.vTSLineTopLineTraining                 .setVisibility(HrdLoginTypeControlView.this.vTSLineTopLineTraining.INVISIBLE);

            this.vTSLineMiddleLine0                     .setBackgroundColor(colorLineDeSelect);
            this.vTSLineMiddleLine1                     .setBackgroundColor(colorLineDeSelect);
            this.vTSLineMiddleLine2                     .setBackgroundColor(colorLineDeSelect);
            this.vTSLineMiddleLine3                     .setBackgroundColor(colorLineDeSelect);

            this.vTSLineBottomLinePerson                .setBackgroundColor(colorLineSelect);
            this.vTSLineBottomLineCompany               .setBackgroundColor(colorLineSelect);
            this.vTSLineBottomLineTraining              .setBackgroundColor(colorLineSelect);

            this.tvTSPerson                             .setBackgroundColor(colorTextBackDeSelect);
            this.tvTSPerson                             .setTextColor(colorTextDeSelect);
            this.tvTSCompany                            .setBackgroundColor(colorTextBackDeSelect);
            this.tvTSCompany                            .setTextColor(colorTextDeSelect);
            this.tvTSTraining                           .setBackgroundColor(colorTextBackDeSelect);
            this.tvTSTraining                           .setTextColor(colorTextDeSelect);
        }

        // Example: going from PERSON to COMPANY resets everything, then shows the company top
        // line, colours dividers 1 and 2 while divider 0 keeps the deselected colour, clears the
        // company bottom line, and swaps the form to the number field with the 11-digit hint plus
        // the agent checkbox.
        switch (type) {
            case PERSON:
            {
                HrdLoginTypeControlView.this.vTSLineTopLinePerson    .setVisibility(HrdLoginTypeControlView.this.vTSLineTopLinePerson.VISIBLE);
                HrdLoginTypeControlView.this.vTSLineMiddleLine0      .setBackgroundColor(colorLineSelect);
                HrdLoginTypeControlView.this.vTSLineMiddleLine1      .setBackgroundColor(colorLineSelect);
                HrdLoginTypeControlView.this.vTSLineBottomLinePerson .setBackgroundColor(colorLineClear);

                HrdLoginTypeControlView.this.tvTSPerson              .setBackgroundColor(colorTextBackSelect);
                HrdLoginTypeControlView.this.tvTSPerson              .setTextColor(colorTextSelect);

                // Form side of PERSON: certificate info shown, while the number field and both
                // checkboxes are hidden.
                HrdLoginTypeControlView.this.tvCertInfo              .setVisibility(HrdLoginTypeControlView.this.tvCertInfo.VISIBLE);
                HrdLoginTypeControlView.this.et_Number               .setVisibility(HrdLoginTypeControlView.this.et_Number.GONE);
                HrdLoginTypeControlView.this.cbLogin                 .setVisibility(HrdLoginTypeControlView.this.cbLogin.GONE);
                HrdLoginTypeControlView.this.cbLoginAgent            .setVisibility(HrdLoginTypeControlView.this.cbLoginAgent.GONE);

                HrdLoginTypeControlView.this.ivLoginIdPwFind         .setVisibility(HrdLoginTypeControlView.this.ivLoginIdPwFind.VISIBLE);
                HrdLoginTypeControlView.this.tvLoginIdPwFind         .setVisibility(HrdLoginTypeControlView.this.tvLoginIdPwFind.VISIBLE);
                HrdLoginTypeControlView.this.btnLoginIdFind          .setVisibility(HrdLoginTypeControlView.this.btnLoginIdFind.VISIBLE);
                HrdLoginTypeControlView.this.btnLoginPwFind          .setVisibility(HrdLoginTypeControlView.this.btnLoginPwFind.VISIBLE);
                ((View) HrdLoginTypeControlView.this.btnEsignService.getParent()).setVisibility(View.VISIBLE); // with its word
            }
                break;
            case COMPANY:
            {
                HrdLoginTypeControlView.this.vTSLineTopLineCompany       .setVisibility(HrdLoginTypeControlView.this.vTSLineTopLineCompany.VISIBLE);
                HrdLoginTypeControlView.this.vTSLineMiddleLine1          .setBackgroundColor(colorLineSelect);
                HrdLoginTypeControlView.this.vTSLineMiddleLine2          .setBackgroundColor(colorLineSelect);
                HrdLoginTypeControlView.this.vTSLineBottomLineCompany    .setBackgroundColor(colorLineClear);

                HrdLoginTypeControlView.this.tvTSCompany                 .setBackgroundColor(colorTextBackSelect);
                HrdLoginTypeControlView.this.tvTSCompany                 .setTextColor(colorTextSelect);

                HrdLoginTypeControlView.this.tvCertInfo                  .setVisibility(HrdLoginTypeControlView.this.tvCertInfo.GONE);
                HrdLoginTypeControlView.this.et_Number                   .setVisibility(HrdLoginTypeControlView.this.et_Number.VISIBLE);
                // COMPANY and TRAINING share this one field, so the hint is rewritten on each
                // switch: an 11-digit number here, a 9-digit one for TRAINING.
                HrdLoginTypeControlView.this.et_Number                   .setHint("고용보험 관리번호(11자리)를 입력해 주세요.");
                HrdLoginTypeControlView.this.cbLogin                     .setVisibility(HrdLoginTypeControlView.this.cbLogin.GONE);
                // Agent checkbox appears for the two organisation types only.
                HrdLoginTypeControlView.this.cbLoginAgent                .setVisibility(HrdLoginTypeControlView.this.cbLoginAgent.VISIBLE);

                HrdLoginTypeControlView.this.ivLoginIdPwFind             .setVisibility(HrdLoginTypeControlView.this.ivLoginIdPwFind.GONE);
                HrdLoginTypeControlView.this.tvLoginIdPwFind             .setVisibility(HrdLoginTypeControlView.this.tvLoginIdPwFind.GONE);
                HrdLoginTypeControlView.this.btnLoginIdFind              .setVisibility(HrdLoginTypeControlView.this.btnLoginIdFind.GONE);
                HrdLoginTypeControlView.this.btnLoginPwFind              .setVisibility(HrdLoginTypeControlView.this.btnLoginPwFind.GONE);
                ((View) HrdLoginTypeControlView.this.btnEsignService.getParent()).setVisibility(View.GONE); // with its word
            }
                break;
            case TRAINING:
            {
                HrdLoginTypeControlView.this.vTSLineTopLineTraining      .setVisibility(HrdLoginTypeControlView.this.vTSLineTopLineTraining.VISIBLE);
                HrdLoginTypeControlView.this.vTSLineMiddleLine2          .setBackgroundColor(colorLineSelect);
                HrdLoginTypeControlView.this.vTSLineMiddleLine3          .setBackgroundColor(colorLineSelect);
                HrdLoginTypeControlView.this.vTSLineBottomLineTraining   .setBackgroundColor(colorLineClear);

                HrdLoginTypeControlView.this.tvTSTraining                .setBackgroundColor(colorTextBackSelect);
                HrdLoginTypeControlView.this.tvTSTraining                .setTextColor(colorTextSelect);

                HrdLoginTypeControlView.this.tvCertInfo                  .setVisibility(HrdLoginTypeControlView.this.tvCertInfo.GONE);
                HrdLoginTypeControlView.this.et_Number                   .setVisibility(HrdLoginTypeControlView.this.et_Number.VISIBLE);
                // Overwrites the 11-digit hint that COMPANY may have left.
                HrdLoginTypeControlView.this.et_Number                   .setHint("훈련기관 관리번호(9자리)를 입력해 주세요.");
                HrdLoginTypeControlView.this.cbLogin                     .setVisibility(HrdLoginTypeControlView.this.cbLogin.GONE);
                HrdLoginTypeControlView.this.cbLoginAgent                .setVisibility(HrdLoginTypeControlView.this.cbLoginAgent.VISIBLE);

                // 로그인 하단 아이디/비밀번호 찾기 화살표 안 보이게 처리
                HrdLoginTypeControlView.this.ivLoginIdPwFind             .setVisibility(HrdLoginTypeControlView.this.ivLoginIdPwFind.GONE);
                HrdLoginTypeControlView.this.tvLoginIdPwFind             .setVisibility(HrdLoginTypeControlView.this.tvLoginIdPwFind.GONE);
                HrdLoginTypeControlView.this.btnLoginIdFind              .setVisibility(HrdLoginTypeControlView.this.btnLoginIdFind.GONE);
                HrdLoginTypeControlView.this.btnLoginPwFind              .setVisibility(HrdLoginTypeControlView.this.btnLoginPwFind.GONE);
                ((View) HrdLoginTypeControlView.this.btnEsignService.getParent()).setVisibility(View.GONE); // with its word
            }
                break;
            // Not reached for the three LoginType constants, and null has already returned above.
            default:
                break;
        }
    }

    /**
     * Declared as a field initializer, which Java runs before the constructor body, so it already
     * exists when initView attaches it to the tabs.
     */
    private View.OnClickListener ClickListener_LoginType = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Stays null when the clicked view is none of the three tabs; changeLoginType then
            // does nothing and the listener still receives that null.
            LoginType type = null;

            switch (v.getId()) {
                case R.id.tv_login_top_person: // 개인
                {
                    type = LoginType.PERSON;
                }
                    break;
                case R.id.tv_login_top_company: // 사업주
                {
                    type = LoginType.COMPANY;
                }
                    break;
                case R.id.tv_login_top_train: // 훈련기관
                {
                    type = LoginType.TRAINING;
                }
                    break;
            }

            // Repaint locally first, then tell the owner which type is now active.
            changeLoginType(type);

            if(mListener != null) {
                mListener.changeLoginType(type);
            }
        }
    };

    /**
     * Forwards every checked-state change of cbLogin, including one caused by the constructor
     * restoring the stored preference.
     */
    private CompoundButton.OnCheckedChangeListener ClickListener_Check = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(mListener != null) {
                mListener.changeAutoLogin(isChecked);
            }
        }
    };

    /**
     * @description 텍스트뷰 색상 초기화
     */
    private void initColor(Context context) {

        // With no context the palette stays at 0, so every line and label painted later becomes
        // transparent.
        if(context == null) {return;}

        colorLineSelect         = ContextCompat.getColor(context, R.color.loginTopLineSelect);
        colorLineDeSelect       = ContextCompat.getColor(context, R.color.loginTopLineDeselect);
        colorLineClear          = ContextCompat.getColor(context, R.color.loginBottomLineSelect);
        colorTextSelect         = ContextCompat.getColor(context, R.color.loginTopTextSelect);
        colorTextDeSelect       = ContextCompat.getColor(context, R.color.loginTopTextDeselect);
        colorTextBackSelect     = ContextCompat.getColor(context, R.color.loginTopTextBackSelect);
        colorTextBackDeSelect   = ContextCompat.getColor(context, R.color.loginTopTextBackDeselect);
    }

    /**
     * @description 텍스트뷰 초기화
     * @summary 현재 헤더의 화면의 3개의 텍스트뷰를 초기화를 해준다.
     * */
    private void initView(Activity activity) {
        // Views are looked up in the Activity's current content view, so its layout must already
        // be set when this object is constructed.
        if(activity == null) {return;}

        this.vTSLineTopLinePerson               = activity.findViewById(R.id.v_login_top_line_t_p);
        this.vTSLineTopLineCompany              = activity.findViewById(R.id.v_login_top_line_t_c);
        this.vTSLineTopLineTraining             = activity.findViewById(R.id.v_login_top_line_t_t);

        this.vTSLineMiddleLine0                 = activity.findViewById(R.id.v_login_top_line_0);
        this.vTSLineMiddleLine1                 = activity.findViewById(R.id.v_login_top_line_1);
        this.vTSLineMiddleLine2                 = activity.findViewById(R.id.v_login_top_line_2);
        this.vTSLineMiddleLine3                 = activity.findViewById(R.id.v_login_top_line_3);

        this.vTSLineBottomLinePerson            = activity.findViewById(R.id.v_login_top_line_b_p);
        this.vTSLineBottomLineCompany           = activity.findViewById(R.id.v_login_top_line_b_c);
        this.vTSLineBottomLineTraining          = activity.findViewById(R.id.v_login_top_line_b_t);

        this.tvTSPerson                         = activity.findViewById(R.id.tv_login_top_person);
        this.tvTSCompany                        = activity.findViewById(R.id.tv_login_top_company);
        this.tvTSTraining                       = activity.findViewById(R.id.tv_login_top_train);

        // All three tabs share one listener that tells them apart by view id.
        this.tvTSPerson                         .setOnClickListener(ClickListener_LoginType);
        this.tvTSCompany                        .setOnClickListener(ClickListener_LoginType);
        this.tvTSTraining                       .setOnClickListener(ClickListener_LoginType);

        this.tvCertInfo                         = activity.findViewById(R.id.tv_login_cert_info);
        this.et_ID                              = activity.findViewById(R.id.et_login_id);
        this.et_PW                              = activity.findViewById(R.id.et_login_pw);
        this.et_Number                          = activity.findViewById(R.id.et_login_company_number);

        this.cbLogin                            = activity.findViewById(R.id.cb_login_auto);
        // Attached here, before the constructor restores the saved state, so that restore can
        // reach the listener.
        this.cbLogin                            .setOnCheckedChangeListener(ClickListener_Check);
        this.cbLoginAgent                       = activity.findViewById(R.id.cb_login_agent);

        this.ivLoginIdPwFind                    = activity.findViewById(R.id.iv_login_idpw_find);
        this.tvLoginIdPwFind                    = activity.findViewById(R.id.tv_login_idpw_find);
        this.btnLoginIdFind                     = activity.findViewById(R.id.btn_login_id_find);
        this.btnLoginPwFind                     = activity.findViewById(R.id.btn_login_pw_find);
        // Used only by changeLoginType, which toggles this button's parent container.
        this.btnEsignService                    = activity.findViewById(R.id.btn_login_cert_esign);
    }

    /**
     * @description 대리참여 여부
     */
    public boolean checkAgent() {

        // Reports false when the checkbox was never bound.
        boolean checked = false;

        if(cbLoginAgent != null) {
            checked = cbLoginAgent.isChecked();
        }

        return checked;
    }

    public String getID() {

        // Empty string when the field is missing; otherwise the text exactly as typed, with no
        // trimming.
        String text = "";

        if(this.et_ID != null) {
            text = this.et_ID.getText().toString();
        }

        return text;
    }

    public String getPW() {

        // Same fallback as getID: empty string when the field is missing, raw text otherwise.
        String text = "";

        if(this.et_PW != null) {
            text = this.et_PW.getText().toString();
        }

        return text;
    }

    public String getNumber() {

        // Returned as typed; the 11 or 9 digits named in the hints are not checked here.
        String text = "";

        if(this.et_Number != null) {
            text = this.et_Number.getText().toString();
        }

        return text;
    }
}
