/*
 * Shows a modal form for real-name verification, checks the entered name and ID number locally,
 * then posts them to the real-name check URL and reports the outcome through a
 * RealNameSubmitCallback. The constructor builds the window and wires up the confirm button and
 * the optional skip button. Confirm shows a progress dialog and hands a RealNameSubmitRunnable to
 * App.execute. The runnable makes the HTTP call, maps the reply to a result code and calls
 * onResponse. onResponse moves to the GameActivity UI thread, clears the shared progressDialog,
 * and then either closes the dialog with a callback or leaves it open for a retry.
 */
package com.obravan.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.gamesdk.R;
import com.obravan.net.Hosts;
import com.obravan.sdk.common.net.HttpUtils;
import com.obravan.sdk.common.utils.BaseUtils;

import org.json.JSONObject;

class RealNameDialog extends Dialog {

    private static final String TAG = "ENJOY_GAME";

    /**
     * Set by the confirm click and cleared in onResponse on the UI thread. Null means no request
     * is currently showing progress.
     */
    private ProgressDialog progressDialog = null;

    RealNameDialog(Context context, final int mid, boolean isForceCheck, final RealNameSubmitCallback callback) {
        super(context);

        // The back key and outside taps cannot close the dialog. It closes only through skip, a
        // result code above zero, or code -3.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.translucent_black);

        View dialogContent = LayoutInflater.from(getContext()).inflate(
                R.layout.enjoy_realname_dialog, null);
        setContentView(dialogContent);

        final EditText nameEdit = dialogContent.findViewById(R.id.enjoy_realname_name_edit);
        final EditText idnoEdit = dialogContent.findViewById(R.id.enjoy_realname_idno_edit);

        // Only digits and X or x can be typed. TYPE_CLASS_TEXT asks for a text keyboard, because a
        // numeric keyboard has no X key.
        idnoEdit.setKeyListener(new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return new char[]{
                        '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'X', 'x'
                };
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }
        });

        Button button = dialogContent.findViewById(R.id.enjoy_realname_confirm_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String memberName = nameEdit.getText().toString().trim();
                final String memberIdNo = idnoEdit.getText().toString().trim();
                // Both fields are trimmed first. IDCardUtils.isCorrect returns 0 for an accepted
                // number. Any other value, or an empty or rejected name, keeps the dialog open
                // with a toast and sends nothing.
                if (TextUtils.isEmpty(memberName) ||
                        !IDCardUtils.isValidName(memberName) ||
                        TextUtils.isEmpty(memberIdNo) ||
                        new IDCardUtils(memberIdNo).isCorrect() != 0) {
                    //名字非空判断
                    //身份证非空判断,并且做身份证的校验
                    App.showToast("姓名或身份证号非法，请检查", true);
                } else {
                    progressDialog = ProgressDialog.show(getContext(),
                            "实名认证", "处理中，请稍候……");
                    String channelId = BaseUtils.getCPID(GameApplication.getInstance().getApplicationContext());
                    App.execute(new RealNameSubmitRunnable(mid, channelId, memberName, memberIdNo, callback));
                }

            }
        });

        Button skipButton = dialogContent.findViewById(R.id.enjoy_realname_skip);
        // The skip button is shown only when the check is not forced. INVISIBLE keeps its layout
        // space, so the confirm button does not move.
        if (!isForceCheck) {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skipping reports -1 for both code and age with no pi, and closes the dialog
                    // without any network call.
                    callback.callback(-1, -1, null);
                    dismiss();
                }
            });
        } else {
            skipButton.setVisibility(View.INVISIBLE);
        }

        Window window = this.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Landscape takes 80% of the screen width, otherwise 95%. For example, 1080 px gives
        // 864 or 1026.
        double factor = BaseUtils.getGameOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? 0.80 : 0.95;
        wl.width = (int) (dm.widthPixels * factor);
        window.setAttributes(wl); // 设置布局
    }

    /**
     * Runs on the GameActivity UI thread because it dismisses dialogs and shows toasts. A code
     * above zero means verified: 2 for age 18 or more, 1 otherwise. Code -3 also reaches the
     * callback and closes the dialog. Codes 0 and -2 only show a failure toast, so the user can
     * correct the fields and submit again.
     */
    private void onResponse(int code, int age, String pi, RealNameSubmitCallback callback) {
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (code > 0) {
                    App.showToast("实名认证成功，感谢您的理解与支持。", true);
                    if (callback != null) {
                        callback.callback(code, age, pi);
                    }
                    RealNameDialog.this.dismiss();
                } else if (code == -3) {
                    if (callback != null) {
                        callback.callback(code, age, pi);
                    }
                    RealNameDialog.this.dismiss();
                } else {
                    App.showToast("实名认证失败，请重试。", true);
                }
            }
        });
    }

    private class RealNameSubmitRunnable implements Runnable {

        private final int memberId;
        private final String channelId;
        private final String name;
        private final String idno;
        private final RealNameSubmitCallback callback;

        /**
         * Captures the form values at click time, so later edits to the fields do not change the
         * request in flight.
         */
        RealNameSubmitRunnable(int memberId, String channelId, String name, String idno, RealNameSubmitCallback callback) {
            this.memberId = memberId;
            this.channelId = channelId;
            this.name = name;
            this.idno = idno;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                JSONObject param = new JSONObject();
                param.put("mid", memberId);
                param.put("channel_id", channelId);
                param.put("name", name);
                param.put("idNum", idno);

                String responseText = HttpUtils.doPost(Hosts.getRealnameCheckUrl(),
                        3000, 10000, param);
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "RealName Check Response => " + responseText);
                }

                // An empty reply counts as a network failure (code -2), which leaves the dialog
                // open.
                if (TextUtils.isEmpty(responseText)) {
                    onResponse(-2, -1, null, callback);
                    return;
                }

                JSONObject response = new JSONObject(responseText);
                // optInt yields 0 when errcode is missing, so such a reply is treated as success
                // and reaches the data lookup below. If data or result is then absent,
                // getJSONObject throws and the catch reports -2.
                int errcode = response.optInt("errcode");
                // An errcode of -1 closes the dialog silently with -3. Any other non-zero value
                // first shows the server message, then also closes with -3.
                if (errcode == -1) {
                    onResponse(-3, -1, null, callback);
                    return;
                } else if (errcode != 0) {
                    App.showToast("实名认证失败(" + errcode + ")" + response.optString("errmsg", ""), true);
                    onResponse(-3, -1, null, callback);
                    return;
                }

                JSONObject result = response.getJSONObject("data").getJSONObject("result");
                int state = result.getInt("status");

                int age = -1;
                int code = -3;
                String pi = null;

                // Worked cases: status 0 with age 20 gives code 2, and with age 16 or no age gives
                // code 1. Status 1 shows an in-progress toast and keeps -3, which closes the
                // dialog. Any other status gives 0, a failure toast and an open dialog.
                if (state == 0) {
                    code = 1;
                    age = result.optInt("age", -1);
                    if (age >= 18) {
                        code = 2;
                    }
                    pi = result.optString("pi");
                } else if (state == 1) {
                    App.showToast("实名认证中", true);
                } else {
                    code = 0;
                }

                onResponse(code, age, pi, callback);
            } catch (Exception ex) {
                // Any network or parse exception becomes -2, so the progress dialog is still
                // cleared and the form stays open.
                Log.e(TAG, "RealName Check Error => " + ex, ex);
                onResponse(-2, -1, null, callback);
            }
        }
    }

}
