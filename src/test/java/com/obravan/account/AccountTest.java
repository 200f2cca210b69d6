/*
 * Checks the account provider end to end under Robolectric: login against the local game server or
 * a MockWebServer, account info, consent, exit through the back key and doGameExit, the real-name
 * dialog and ID-card checks. Each test builds a fresh GameActivity whose callback records login
 * codes. The account SDK's answers are set through MiCommplatform setters, which setUp puts back.
 * Server replies are varied by pointing Hosts.BASE_URL at a MockWebServer, and tearDown restores
 * the URL so later tests reach the game server again.
 */
package com.obravan.account;

import static com.obravan.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.obravan.GameRecorder;
import com.obravan.TestSupport;
import com.obravan.app.GameActivity;
import com.obravan.app.IExitCallback;
import com.obravan.gamesdk.R;
import com.obravan.net.Hosts;
import com.obravan.server.GameServer;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Passes every IDCardUtils check, so in the real-name tests only the name or the server reply
     * decides the outcome.
     */
    private static final String VALID_ID = "11010519491231002X";

    private GameServer server;
    private GameActivity game;
    private AccountProvider provider;
    private final GameRecorder recorder = new GameRecorder();
    /**
     * Captured before any test repoints the base URL, so tearDown can restore it.
     */
    private final String baseUrl = Hosts.BASE_URL;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // Puts back the SDK answers and the analytics call log that other tests change: login
        // answer 0 and exit code 10001.
        TestSupport.resetStandIns();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.setGameCallback(recorder);
        provider = AccountManager.getInstance().getAccountProvider();
    }

    @After
    public void tearDown() {
        Hosts.BASE_URL = baseUrl;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pointServerAt(MockWebServer mock) {
        // mock.url("") ends with a slash; the regex removes only that one trailing slash before
        // the value becomes the base URL.
        Hosts.BASE_URL = mock.url("").toString().replaceAll("/$", "");
    }

    private void login(int expected) throws Exception {
        login(1, expected);
    }

    /**
     * Clears earlier codes, starts the login and waits for the first answer; the list must then
     * hold exactly that one code, so a second callback fails the check.
     */
    private void login(int validateMode, int expected) throws Exception {
        recorder.logins.clear();
        provider.startLogin(game, "12345", "player", "secret", validateMode);
        waitFor(() -> !recorder.logins.isEmpty());
        assertEquals(List.of(expected), recorder.logins);
    }

    private boolean reported(int event, int code) {
        // A report without a code counts as code 0, so reported(601, 0) also matches a 601 report
        // that has no code field.
        return server.reports.stream().anyMatch(r -> r.optInt("event") == event && r.optInt("code", 0) == code);
    }

    @Test
    public void loginIsValidatedByTheServerAndReported() throws Exception {
        server.reports.clear();
        login(1);
        // Both reports are sent asynchronously, so they are awaited rather than checked once.
        waitFor(() -> reported(601, 0) && reported(602, 0));
    }

    @Test
    public void loginStatusBranches() throws Exception {
        // These three SDK answers, the two error codes and a success carrying account id 1, each
        // end in code 2 for the game.
        MiCommplatform.getInstance().setLoginAnswer(-12, null);
        login(2);
        MiCommplatform.getInstance().setLoginAnswer(-102, null);
        login(2);
        MiCommplatform.getInstance().setLoginAnswer(0, new MiAccountInfo("1", "", "nobody"));
        login(2);
        // With -18006 no game callback comes at all: after two idles around a 200 ms pause the
        // list is still empty.
        MiCommplatform.getInstance().setLoginAnswer(-18006, null);
        recorder.logins.clear();
        provider.startLogin(game, "12345", "player", "secret", 1);
        idle();
        Thread.sleep(200);
        idle();
        assertTrue(recorder.logins.isEmpty());
    }

    @Test
    public void validateReplyBranchesAndModesWithoutSdkLogin() throws Exception {
        // Mode 3 before any SDK login sends no account, which the server refuses.
        login(3, 2);
        // Gives the provider a kept account (id 20000001) for the mode 3 runs below.
        login(1);
        // Mode 3 validates the kept account again without the SDK login (which now cancels).
        MiCommplatform.getInstance().setLoginAnswer(-12, null);
        MockWebServer mock = new MockWebServer();
        // Replies are consumed in order, one per login: errcode 0 gives 1, while errcode 1001,
        // HTTP 500 and a non-JSON body each give 2.
        mock.enqueue(new MockResponse().setBody("{\"errcode\":0}"));
        mock.enqueue(new MockResponse().setBody("{\"errcode\":1001}"));
        mock.enqueue(new MockResponse().setResponseCode(500));
        mock.enqueue(new MockResponse().setBody("not json"));
        mock.start();
        pointServerAt(mock);
        for (int expected : new int[]{1, 2, 2, 2}) {
            login(3, expected);
        }
        // takeRequest returns the first recorded request, so this checks that the errcode 0 run
        // sent the kept uid.
        assertTrue(mock.takeRequest().getBody().readUtf8().contains("\"uid\":\"20000001\""));
        mock.shutdown();
    }

    @Test
    public void accountInfoAfterLogin() throws Exception {
        assertNull(AccountManager.getInstance().getSDKAccountInfo());
        login(1);
        AccountInfo info = AccountManager.getInstance().getSDKAccountInfo();
        assertEquals("20000001", info.getId());
        assertEquals("MiPlayer", info.getNickname());
    }

    @Test
    public void consentCallsTheSdkOnce() {
        int before = MiCommplatform.getInstance().getAgreedCount();
        assertEquals(1, provider.onUserAgreeProtocol(game, null));
        // A second consent still returns 1 but is not passed to the SDK again.
        assertEquals(1, provider.onUserAgreeProtocol(game, null));
        assertEquals(before + 1, MiCommplatform.getInstance().getAgreedCount());
    }

    @Test
    public void backKeyExitsTheGame() throws Exception {
        login(1);
        // Exit code 0 leaves the game running, and 10001 finishes the activity and kills the
        // process. The order 0 then 10001 matters, because after 10001 the activity is already
        // finishing.
        for (int code : new int[]{0, 10001}) {
            MiCommplatform.getInstance().setExitCode(code);
            game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            idle();
            assertEquals(code == 10001, game.isFinishing());
            assertEquals(code == 10001, ShadowProcess.wasKilled(Process.myPid()));
        }
        // The analytics kill hook is recorded as part of the 10001 exit.
        assertTrue(MobclickAgent.CALLS.contains("onKillProcess"));
    }

    @Test
    public void exitAnswersWithAndWithoutLogin() throws Exception {
        IExitCallback callback = new IExitCallback() {
            @Override
            public void onExit(boolean exit) {
                results.add("exit");
            }

            @Override
            public void onCancel() {
                results.add("cancel");
            }
        };
        // Four doGameExit calls (one before login, then codes 10001, 0 and -1) yield three answers
        // in all, as the final assertion checks.
        provider.doGameExit(game, callback);
        login(1);
        for (int code : new int[]{10001, 0, -1}) {
            MiCommplatform.getInstance().setExitCode(code);
            provider.doGameExit(game, callback);
            idle();
        }
        assertEquals(List.of("exit", "exit", "cancel"), results);
    }

    /**
     * Opens the dialog for id 12345 and returns it; answers land in results as "code,age,pi".
     */
    private Dialog openRealName(boolean force) {
        AccountManager.getInstance().showRealNameDialog(game, 12345, force,
                (code, age, pi) -> results.add(code + "," + age + "," + pi));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills both fields and presses confirm.
     */
    private void submit(Dialog dialog, String name, String idNo) {
        ((EditText) dialog.findViewById(R.id.enjoy_realname_name_edit)).setText(name);
        ((EditText) dialog.findViewById(R.id.enjoy_realname_idno_edit)).setText(idNo);
        dialog.findViewById(R.id.enjoy_realname_confirm_button).performClick();
    }

    @Test
    public void realNameCheckReachesTheGame() throws Exception {
        Dialog dialog = openRealName(false);
        // An empty ID number is rejected with a toast.
        submit(dialog, "张三", "");
        idle();
        assertEquals("姓名或身份证号非法，请检查", ShadowToast.getTextOfLatestToast());
        // A Latin-letter name fails isValidName, so the dialog stays open and nothing reaches
        // results.
        submit(dialog, "Zhang San", VALID_ID);
        assertTrue(dialog.isShowing());
        // The game server's answer gives code 2 and age 76; only that prefix of the entry is
        // checked.
        submit(dialog, "张三", VALID_ID);
        waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0), results.get(0).startsWith("2,76,"));
        assertFalse(dialog.isShowing());
        // With force true the player cannot leave, because the skip button is hidden.
        assertEquals(View.INVISIBLE, openRealName(true).findViewById(R.id.enjoy_realname_skip).getVisibility());
        // Skipping an unforced dialog answers -1 for code and age and null for pi.
        openRealName(false).findViewById(R.id.enjoy_realname_skip).performClick();
        assertEquals("-1,-1,null", results.get(1));
    }

    @Test
    public void realNameReplyBranches() throws Exception {
        // Each reply serves one submit. expected holds the callback entry, or null when the
        // callback must not fire. toasts holds the toast that must have appeared, or null when
        // none is checked.
        String[] replies = {
                "{\"errcode\":-1}",
                "{\"errcode\":7,\"errmsg\":\"busy\"}",
                "{\"errcode\":0,\"data\":{\"result\":{\"status\":0,\"age\":17,\"pi\":\"p1\"}}}",
                "{\"errcode\":0,\"data\":{\"result\":{\"status\":0,\"pi\":\"p2\"}}}",
                "{\"errcode\":0,\"data\":{\"result\":{\"status\":1}}}",
                "{\"errcode\":0,\"data\":{\"result\":{\"status\":9}}}",
                ""};
        // Errors and status 1 map to -3. Status 0 maps to 1 with the age, or -1 when age is
        // missing. Status 9 and an empty body fire no callback.
        String[] expected = {"-3,-1,null", "-3,-1,null", "1,17,p1", "1,-1,p2", "-3,-1,null", null, null};
        String[] toasts = {null, "实名认证失败(7)busy", "实名认证成功，感谢您的理解与支持。", null, "实名认证中", "实名认证失败，请重试。", "实名认证失败，请重试。"};
        MockWebServer mock = new MockWebServer();
        mock.start();
        pointServerAt(mock);
        for (int i = 0; i < replies.length; i++) {
            mock.enqueue(new MockResponse().setBody(replies[i]));
            ShadowToast.reset();
            results.clear();
            Dialog dialog = openRealName(false);
            submit(dialog, "阿卜杜·热合曼", VALID_ID);
            int index = i;
            // When no answer is expected, the toast is the only sign the reply was handled, so
            // that is what is awaited.
            waitFor(() -> expected[index] != null ? !results.isEmpty() : ShadowToast.getTextOfLatestToast() != null);
            if (expected[i] != null) {
                assertEquals(expected[i], results.get(0));
            }
            if (toasts[i] != null) {
                assertTrue(ShadowToast.showedToast(toasts[i]));
            }
            // The dialog closes exactly when the callback fired; in the two unanswered cases it
            // stays up and is dismissed here.
            assertEquals(expected[i] == null, dialog.isShowing());
            dialog.dismiss();
        }
        mock.shutdown();
    }

    @Test
    public void idCardChecks() {
        assertEquals(0, new IDCardUtils(VALID_ID).isCorrect());
        // A lowercase x in the last place is accepted like X.
        assertEquals(0, new IDCardUtils(VALID_ID.toLowerCase()).isCorrect());
        assertEquals(IDCardUtils.ERROR_LENGTH, new IDCardUtils("11010519491231002").isCorrect());
        assertEquals(IDCardUtils.ERROR_DIGITS, new IDCardUtils("1101051949123100AX").isCorrect());
        assertEquals(IDCardUtils.ERROR_BIRTH_DATE, new IDCardUtils("110101199902301231").isCorrect());
        assertEquals(IDCardUtils.ERROR_BIRTH_DATE, new IDCardUtils("110101203001011236").isCorrect());
        // The same first 17 characters as VALID_ID, with 1 instead of X last, fail only on the
        // check code.
        assertEquals(IDCardUtils.ERROR_CHECK_CODE, new IDCardUtils("110105194912310021").isCorrect());
        // A middle dot between name parts passes; a trailing dot or Latin letters fail.
        assertTrue(IDCardUtils.isValidName("阿卜杜·热合曼"));
        assertFalse(IDCardUtils.isValidName("张·"));
        assertFalse(IDCardUtils.isValidName("Zhang"));
    }
}
