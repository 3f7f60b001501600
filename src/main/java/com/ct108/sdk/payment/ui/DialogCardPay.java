/*
 * Shows a prepaid-card payment dialog where the user enters a card number, a password and a
 * verification code read from a server image. init inflates the layout and wires the listeners;
 * show opens the dialog and fetches the first verify image. Pay validates the input, stores a
 * PayCardInfo on PaymentManager and starts the card pay way through PayCenter, with this object
 * receiving the result. The key returned with the latest image is kept in a field and sent along
 * with the card data. onPayed closes the dialog on code 0; otherwise it shows the message,
 * requests a new image and clears the typed code.
 */
package com.ct108.sdk.payment.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ct108.plugin.TcyListenerWrapper;
import com.ct108.sdk.identity.ui.Ct108Toast;
import com.ct108.sdk.payment.NewPayJsonResponse;
import com.ct108.sdk.payment.OldPayJsonResponse;
import com.ct108.sdk.payment.PaymentManager;
import com.ct108.sdk.payment.common.PayCardInfo;
import com.ct108.sdk.payment.common.PayCenter;
import com.ct108.sdk.payment.common.PayHelper;
import com.ct108.sdk.payment.common.PayUtility;
import com.ct108.sdk.payment.common.PayWayInfo;
import com.ct108.sdk.payment.plugin.CreateOrderPlugin;
import com.cymevo.m.cthttp.response.BaseResponse;
import com.uc108.gamecenter.commonutils.utils.BitmapUtils;
import com.uc108.gamecenter.commonutils.utils.ByteUtil;
import com.uc108.gamecenter.commonutils.utils.PackageUtilsInCommon;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一卡通充值对话框
 */
public class DialogCardPay extends DialogBaseLogic implements View.OnClickListener, PayCenter.PayResponse {

    /**
     * Used to inflate the layout, resolve resource ids by name, get the input method service and
     * show toasts.
     */
    private Activity payActivity;
    /**
     * Created only in show and reset to null on dismiss, so a second close or closeDialog call
     * skips the dismiss.
     */
    private Dialog dialog;
    private LinearLayout paylayout;
    private TextView errortext;
    private ImageView verifyImage;
    private EditText cardId;
    private EditText cardPassword;
    private EditText cardVerifyCode;
    /**
     * Key that goes with the current verify image; it is copied into PayCardInfo on payment. Stays
     * null until an image fetch succeeds or setVerifyCodeKey is called, and a failed fetch keeps
     * the previous key.
     */
    private String verifyCodeKey = null;

    /**
     * Fixed card pay way built by setCardPayWayInfo and passed to PayCenter on every payment
     * attempt.
     */
    private PayWayInfo info;

    /**
     * The clear-button ids are resolved once here so onClick can compare them directly; the other
     * buttons are looked up by name on each click.
     */
    private int id_cardIDclear;
    private int id_cardPasswordclear;

    private ImageButton cardIDClear;
    private ImageButton cardPasswordClear;

    /**
     * Builds the whole view tree at once; show must still be called to create and display the
     * dialog.
     */
    public DialogCardPay(Activity payActivity) {
        this.payActivity = payActivity;
        init();
    }

    public void init() {
        setCardPayWayInfo();
        // A null parent means the inflater does not apply the root's layout params;
        // PayUtility.createAlertDialog supplies the container.
        paylayout = (LinearLayout) LayoutInflater.from(payActivity).inflate(
                PackageUtilsInCommon.getIdByName(payActivity, "layout", "ctyct108_fragment"), null);

        paylayout.findViewById(PackageUtilsInCommon.getIdByName(payActivity, "id", "pay_now")).setOnClickListener(this);
        paylayout.findViewById(PackageUtilsInCommon.getIdByName(payActivity, "id", "back")).setOnClickListener(this);

        verifyImage = (ImageView) paylayout.findViewById(PackageUtilsInCommon.getIdByName(payActivity, "id",
                "acquire_verify_image"));
        verifyImage.setOnClickListener(this);

        cardId = (EditText) paylayout.findViewById(PackageUtilsInCommon.getIdByName(payActivity, "id", "cardId"));
        cardPassword = (EditText) paylayout
                .findViewById(PackageUtilsInCommon.getIdByName(payActivity, "id", "password"));
        cardVerifyCode = (EditText) paylayout.findViewById(PackageUtilsInCommon.getIdByName(payActivity, "id",
                "verify_code"));

        id_cardIDclear = PackageUtilsInCommon.getIdByName(payActivity, "id", "cardId_clear");
        cardIDClear = (ImageButton) paylayout.findViewById(id_cardIDclear);
        cardIDClear.setOnClickListener(this);

        id_cardPasswordclear = PackageUtilsInCommon.getIdByName(payActivity, "id", "cardPassword_clear");
        cardPasswordClear = (ImageButton) paylayout.findViewById(id_cardPasswordclear);
        cardPasswordClear.setOnClickListener(this);

        errortext = (TextView) paylayout.findViewById(PackageUtilsInCommon.getIdByName(payActivity, "id", "errorLogin"));
        // On focus change the clear button shows only when the field is focused and non-empty;
        // losing focus always hides it.
        cardId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !cardId.getText().toString().equals("")) {
                    cardIDClear.setVisibility(View.VISIBLE);
                } else {
                    cardIDClear.setVisibility(View.GONE);
                }
            }
        });

        cardId.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text changes toggle the button by content alone, without checking focus; tapping
                // the clear button sets empty text, which hides it here.
                if (cardId.getText().toString().equals("")) {
                    cardIDClear.setVisibility(View.GONE);
                } else {
                    cardIDClear.setVisibility(View.VISIBLE);
                }
            }
        });

        // Same show and hide rules as the card number field, applied to the password clear button.
        cardPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !cardPassword.getText().toString().equals("")) {
                    cardPasswordClear.setVisibility(View.VISIBLE);
                } else {
                    cardPasswordClear.setVisibility(View.GONE);
                }
            }
        });

        cardPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (cardPassword.getText().toString().equals("")) {
                    cardPasswordClear.setVisibility(View.GONE);
                } else {
                    cardPasswordClear.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 设置一卡通充值方式
     */
    private void setCardPayWayInfo() {
        info = new PayWayInfo();
        info.setId(PayHelper.CARD_PAY_WAY_ID);
        info.setName("星辰一卡通");
        // The pay method is stored as a fully qualified class name in text form.
        info.setPayMethod("com.ct108.sdk.payment.card.CardPayMethod");
    }

    @Override
    public void show() {
        dialog = PayUtility.createAlertDialog(payActivity, paylayout);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the dialog and reports cancellation, but returning false still lets
                // the key event go on to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    close();
                }
                return false;
            }
        });
        dialog.show();
        // Each show requests a new verify image, which also replaces verifyCodeKey when the fetch
        // succeeds.
        doGetVerifyImage();
    }

    /**
     * 充值信息合法性检查
     */
    public boolean checkPayInfo() {
        boolean success = false;
        String id = cardId.getText().toString();
        String password = cardPassword.getText().toString();
        String verifyCode = cardVerifyCode.getText().toString();

        // All three fields must be non-empty; the verify code gets no check beyond that.
        if (id.equals("") || password.equals("") || verifyCode.equals("")) {
            showErrorMsg("卡号、密码、验证码均不能为空");
            return success;
        }

        // The number and password are encoded with the platform default charset, and the bytes
        // must pass ByteUtil.isUTF8; each failure shows its own message and returns false.
        if (!ByteUtil.isUTF8(id.getBytes())) {
            showErrorMsg("卡号不合法，请重新输入！");
            return success;
        }

        if (!ByteUtil.isUTF8(password.getBytes())) {
            showErrorMsg("密码不合法，请重新输入！");
            return success;
        }

        success = true;
        // 去除信息提示信息
        hideErrorMsg();
        return success;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();

        // The pay, image and back buttons are matched by resolving their names on every click; the
        // two clear buttons use the ids cached in init.
        if (PackageUtilsInCommon.getIdByName(payActivity, "id", "pay_now") == vid) {
            if (checkPayInfo()) {
                InputMethodManager imManager = (InputMethodManager) payActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imManager.hideSoftInputFromWindow(cardVerifyCode.getWindowToken(), 0);

                PayCardInfo payInfo = new PayCardInfo();
                payInfo.cardNumber = cardId.getText().toString();
                payInfo.cardPwd = cardPassword.getText().toString();
                payInfo.verifyCode = cardVerifyCode.getText().toString();
                // Takes the key from the most recent successful image fetch, or null if none has
                // succeeded yet.
                payInfo.verifyCodeKey = getVerifyCodeKey();

                // The card data is stored on PaymentManager before startPayWay is called; the
                // result comes back through onPayed on this object.
                PaymentManager.getInstance().setPayCardInfo(payInfo);
                PayCenter.getInstance().startPayWay(payActivity, info, this);
            }
        } else if (PackageUtilsInCommon.getIdByName(payActivity, "id", "acquire_verify_image") == vid) {
            // Clears the old error text but leaves the error view's visibility as it was.
            errortext.setText("");
            doGetVerifyImage();
        } else if (PackageUtilsInCommon.getIdByName(payActivity, "id", "back") == v.getId()) {
            // The back button goes through close, so it also reports cancellation.
            close();
        } else if (id_cardIDclear == vid) {
            cardId.setText("");
        } else if (id_cardPasswordclear == vid) {
            cardPassword.setText("");
        }
    }

    public void showErrorMsg(String errorMsg) {
        errortext.setText(errorMsg);
        errortext.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏msg
     */
    private void hideErrorMsg() {
        // INVISIBLE keeps the error view's space in the layout, where GONE would collapse it.
        errortext.setText("");
        errortext.setVisibility(View.INVISIBLE);
    }

    /**
     * 联网获取验证码图片信息
     */
    private void doGetVerifyImage() {
        // Every callback in both branches hides the loading indicator before it handles the reply.
        showLoading(payActivity);
        // The create-order mode selects both the endpoint and the reply shape: mobile-mall replies
        // carry the image under data, other modes under data.ext_info.
        int createOrderModule = PaymentManager.getInstance().getPayInfo().getCreateOrderMode();
        if (createOrderModule == CreateOrderPlugin.CREATE_ORDER_MODE_BY_MOBILEMOLL) {
            PaymentManager.getInstance().getMobileCardPayVerifyImage(new NewPayJsonResponse() {
                @Override
                public void onSucceed(JSONObject jObject, BaseResponse baseResponse) {
                    hideLoading();
                    try {
                        JSONObject jsonExtData = jObject.getJSONObject("data");
                        // getJSONObject and getString throw JSONException on a missing key, so a
                        // partial reply shows the failure text and keeps the old key and image.
                        String verifyCodeImageBase64 = jsonExtData.getString("verify_code_image");
                        String verifyCodeKey = jsonExtData.getString("verify_code_key");

                        setVerifyCodeKey(verifyCodeKey);

                        // Mobile-mall images are decoded by BitmapUtils; the other branch decodes
                        // its image inline.
                        Bitmap verifyCodeBmp = BitmapUtils.getVerifyImageBitmap(verifyCodeImageBase64);
                        verifyImage.setImageBitmap(verifyCodeBmp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showErrorMsg("获取验证码失败");
                    } catch (NullPointerException e) {
                        showErrorMsg("获取验证码失败");
                    }

                }

                @Override
                public void onFailed(int httpcode, String httpmessage, JSONObject jObject, BaseResponse baseResponse) {
                    hideLoading();
                    showErrorMsg("获取验证码失败");
                }
            });
        } else {
            PaymentManager.getInstance().getPayVerifyImage(new OldPayJsonResponse() {

                @Override
                public void onSucceed(JSONObject jObject, BaseResponse baseResponse) {
                    hideLoading();
                    try {
                        JSONObject jsonExtData = jObject.getJSONObject("data").getJSONObject("ext_info");
                        String verifyCodeImageBase64 = jsonExtData.getString("verify_code_image");
                        String verifyCodeKey = jsonExtData.getString("verify_code_key");

                        // The image string is URL-decoded as UTF-8 first and then Base64-decoded
                        // into raw image bytes.
                        byte[] verifyCodeImageBytes = Base64.decode(
                                URLDecoder.decode(verifyCodeImageBase64, "utf-8"), Base64.DEFAULT);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 2 decodes at half width and half height, so for example a
                        // 120x40 image becomes 60x20 pixels.
                        options.inSampleSize = 2;

                        InputStream is = new ByteArrayInputStream(verifyCodeImageBytes);

                        // 用软引用持有解码后的图片
                        SoftReference<Bitmap> srBitmap = new SoftReference<Bitmap>(BitmapFactory.decodeStream(is, null,
                                options));
                        Bitmap verifyCodeBmp = srBitmap.get();
                        // Here the key is stored only after the bytes are decoded, so an encoding
                        // error keeps the previous key; the mobile-mall branch stores the key
                        // before building the bitmap.
                        setVerifyCodeKey(verifyCodeKey);
                        verifyImage.setImageBitmap(verifyCodeBmp);

                    } catch (JSONException e) {
                        showErrorMsg("获取验证码失败");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        showErrorMsg("获取验证码失败");
                    } catch (NullPointerException e) {
                        showErrorMsg("获取验证码失败");
                    }

                }

                @Override
                public void onFailed(int httpcode, String httpmessage) {
                    hideLoading();
                    showErrorMsg("获取验证码失败");
                }
            });
        }

    }

    public String getVerifyCodeKey() {
        return verifyCodeKey;
    }

    public void setVerifyCodeKey(String verifyCodeKey) {
        this.verifyCodeKey = verifyCodeKey;
    }

    /**
     * Dismisses like closeDialog, then reports callback code 12 with a cancel message to
     * TcyListenerWrapper; the back key and the back button both lead here.
     */
    @Override
    public void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        TcyListenerWrapper.getInstance().onCallback(12, "支付取消", null);
    }

    /**
     * Dismisses without the cancel callback; used after a successful payment.
     */
    private void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onPayed(int code, String msg, HashMap<String, Object> data) {
        // Loading is hidden first; on failure doGetVerifyImage shows it again for the new image
        // request.
        hideLoading();
        if (code == 0) {
            closeDialog();
            Ct108Toast.makeText(payActivity, "支付成功", Toast.LENGTH_SHORT).show();
        } else {
            // On failure the dialog stays open: the message is shown, a new image is requested and
            // the typed code is cleared, while the card number and password are kept.
            showErrorMsg(msg);
            // 重新获取验证码图片
            doGetVerifyImage();
            // 清空验证码框中的验证码
            cardVerifyCode.setText("");
        }
    }

}
