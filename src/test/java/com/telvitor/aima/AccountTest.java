package com.telvitor.aima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;
import com.android.volley.NetworkDispatcher;
import com.telvitor.aima.activity.FindPasswordActivity;
import com.telvitor.aima.activity.LoginActivity;
import com.telvitor.aima.activity.MainActivity;
import com.telvitor.aima.activity.RegisterActivity;
import com.telvitor.aima.activity.UpdatePasswordActivity;
import com.telvitor.aima.entity.User;
import com.telvitor.aima.utils.LoginUtils;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.WebApi;

/** The account screens against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  private static final String PHONE = "13800138000";
  private WebApi api;

  @Before
  public void startApi() throws Exception {
    api = WebApi.start();
  }

  @After
  public void stopApi() {
    api.stop();
  }

  @Test
  public void loginChecksInputLogsInAndOut() {
    api.addUser(PHONE, "pass1");
    MainActivity main = AppHost.start().get();
    main.findViewById(R.id.settingButton).performClick();
    AppHost.idle();
    TextView button = main.findViewById(R.id.login_button);
    button.performClick();
    IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
    LoginActivity login = build(LoginActivity.class, req.intent);
    assertEquals(s(R.string.login_user_name_hint), tap(login, R.id.btn_login_login));
    type(login, R.id.edit_login_username, "12345");
    assertEquals(s(R.string.register_phone_format_error), tap(login, R.id.btn_login_login));
    type(login, R.id.edit_login_username, PHONE);
    assertEquals(s(R.string.login_password_hint), tap(login, R.id.btn_login_login));
    type(login, R.id.edit_login_password, "wrong");
    assertEquals("Wrong password", tap(login, R.id.btn_login_login));
    type(login, R.id.edit_login_password, "pass1");
    // A success whose data lacks fields saves nothing and stays on the screen.
    api.nextAnswer = "{\"status\":0,\"message\":\"ok\",\"data\":{}}";
    assertEquals(s(R.string.login_no_net), tap(login, R.id.btn_login_login));
    assertFalse(login.isFinishing());
    assertEquals(s(R.string.login_success), tap(login, R.id.btn_login_login));
    assertEquals(api.user(PHONE).signKey, LoginUtils.getUser(main).getSign_key());

    shadowOf(main).receiveResult(req.intent, shadowOf(login).getResultCode(), null);
    AppHost.idle();
    assertEquals(s(R.string.login_login_out), button.getText().toString());
    button.performClick();
    AppHost.idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.idle();
    assertEquals(s(R.string.login_login), button.getText().toString());
    assertEquals(0, LoginUtils.getUser(main).getUser_id());

    // A closed screen's request queue ends its threads.
    long before = dispatchers();
    Robolectric.buildActivity(LoginActivity.class).setup().pause().stop().destroy();
    AppHost.waitUntil("the closed screen's queue to stop", () -> dispatchers() <= before, 5000);
  }

  private static long dispatchers() {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
  }

  @Test
  public void registerWithSmsCodeFillsPhoneOnLogin() {
    LoginActivity login = build(LoginActivity.class, null);
    login.findViewById(R.id.text_login_register).performClick();
    IntentForResult req = shadowOf(login).getNextStartedActivityForResult();
    RegisterActivity reg = build(RegisterActivity.class, req.intent);
    type(reg, R.id.edit_register_phone, PHONE);
    TextView getCode = reg.findViewById(R.id.text_register_get_verification_code);
    getCode.performClick();
    AppHost.waitUntil("the SMS code", () -> api.lastCode(PHONE) != null, 15000);
    assertFalse(getCode.isEnabled());
    assertTrue(getCode.getText().toString().endsWith(s(R.string.register_reget)));
    type(reg, R.id.edit_register_password, "pass1");
    type(reg, R.id.edit_register_again_password, "pass2");
    assertEquals(s(R.string.register_password_different_hint), tap(reg, R.id.btn_register_register));
    type(reg, R.id.edit_register_again_password, "pass1");
    type(reg, R.id.edit_register_verification_code, "wrong");
    assertEquals("Wrong verification code", tap(reg, R.id.btn_register_register));
    type(reg, R.id.edit_register_verification_code, api.lastCode(PHONE));
    assertEquals(s(R.string.register_success), tap(reg, R.id.btn_register_register));

    shadowOf(login).receiveResult(req.intent, shadowOf(reg).getResultCode(), null);
    assertEquals(PHONE, text(login, R.id.edit_login_username));
  }

  @Test
  public void findPasswordResetsIt() {
    api.addUser(PHONE, "old1");
    LoginActivity login = build(LoginActivity.class, null);
    login.findViewById(R.id.text_login_findpassword).performClick();
    FindPasswordActivity find = build(FindPasswordActivity.class, shadowOf(login).getNextStartedActivity());
    type(find, R.id.edit_register_phone, PHONE);
    find.findViewById(R.id.text_register_get_verification_code).performClick();
    AppHost.waitUntil("the SMS code", () -> api.lastCode(PHONE) != null, 15000);
    type(find, R.id.edit_register_password, "new1");
    type(find, R.id.edit_register_again_password, "new1");
    type(find, R.id.edit_register_verification_code, api.lastCode(PHONE));
    assertEquals(s(R.string.findpassword_success), tap(find, R.id.btn_register_register));

    type(login, R.id.edit_login_username, PHONE);
    type(login, R.id.edit_login_password, "old1");
    assertEquals("Wrong password", tap(login, R.id.btn_login_login));
    type(login, R.id.edit_login_password, "new1");
    assertEquals(s(R.string.login_success), tap(login, R.id.btn_login_login));
  }

  @Test
  public void changePasswordNeedsLoginThenClearsUser() {
    UpdatePasswordActivity update = build(UpdatePasswordActivity.class, null);
    assertEquals(s(R.string.updatepassword_no_login), tap(update, R.id.btn_update_password_submit));

    storeUser(api.addUser(PHONE, "old1"), "old1", api.user(PHONE).signKey);
    update = build(UpdatePasswordActivity.class, null);
    type(update, R.id.edit_update_password_old, "old1");
    type(update, R.id.edit_update_password_new, "new1");
    type(update, R.id.edit_update_password_again_password, "new1");
    assertEquals(s(R.string.updatepassword_success), tap(update, R.id.btn_update_password_submit));
    assertEquals(0, LoginUtils.getUser(update).getUser_id());
    assertEquals("new1", api.user(PHONE).password);
  }

  @Test
  public void startLogsStoredUserInAgain() {
    storeUser(api.addUser(PHONE, "pass1"), "pass1", "stale");
    MainActivity main = AppHost.start().get();
    assertEquals(api.user(PHONE).signKey, LoginUtils.getUser(main).getSign_key());
  }

  @Test
  public void startWithFailedLoginOrNoNetworkStillOpensMain() {
    storeUser(api.addUser(PHONE, "pass1"), "bad", "stale");
    AppHost.start().pause().stop().destroy();
    assertEquals(List.of("Login"), api.requests());
    api.nextAnswer = "{\"status\":1,\"message\":\"\"}";
    AppHost.start().pause().stop().destroy();
    assertEquals(List.of("Login", "Login"), api.requests());
    shadowOf(AppHost.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    MainActivity main = AppHost.start().get();
    assertEquals(List.of("Login", "Login"), api.requests());
    assertEquals("stale", LoginUtils.getUser(main).getSign_key());
  }

  private static <T extends Activity> T build(Class<T> type, Intent intent) {
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  private static String s(int id) {
    return AppHost.app().getString(id);
  }

  private static void type(Activity a, int id, String text) {
    ((TextView) a.findViewById(id)).setText(text);
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** Clicks and returns the toast it brings, waiting for the server's answer where there is one. */
  private static String tap(Activity a, int id) {
    ShadowToast.reset();
    a.findViewById(id).performClick();
    AppHost.waitUntil("a toast", () -> ShadowToast.shownToastCount() > 0, 15000);
    return ShadowToast.getTextOfLatestToast();
  }

  private static void storeUser(int id, String password, String signKey) {
    User user = new User();
    user.setUser_id(id);
    user.setMobile(PHONE);
    user.setPassword(password);
    user.setSign_key(signKey);
    LoginUtils.setUser(AppHost.app(), user);
  }
}
