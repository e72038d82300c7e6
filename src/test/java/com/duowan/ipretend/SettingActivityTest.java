/*
 * Tests SettingActivity, and the feedback and about screens it opens, under Robolectric against a
 * local server whose address is written into WupMaster.HOST before the activity is built. One test
 * covers the title, the feedback and about rows, back, and the mail intent the feedback form
 * sends. The update tests sign the built resource package with a chosen keystore through
 * JarSigner, offer it from the server, and follow checkUpdate through the dialog, the download,
 * notification 123 and the install intent, or the rejection. The last test shares a QR code to
 * WeChat and feeds the answer back through WXEntryActivity.
 */
package com.duowan.ipretend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.ipretend.host.Phone;
import com.duowan.ipretend.host.StandInServer;
import com.duowan.protocol.WupMaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Holds the keystores and signed packages made by the signature tests; JUnit removes the
     * folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;
    private SettingActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Loopers.server();
        Loopers.mountStorage();
        Phone.setUp();
        // Update checks go to WupMaster.HOST, so it is pointed at the server before the activity
        // exists.
        WupMaster.HOST = server.baseUrl();
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.activity_action_bar_title_tv)).getText().toString();
    }

    @Test
    public void titleFromTheManifestBackAndTheRowsOpenFeedbackAndAbout() {
        assertEquals(activity.getString(R.string.activity_setting_title), title());
        // The handlers are called directly with a null view instead of through clicks on the rows.
        activity.toFeedback(null);
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        activity.toAbout(null);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onBack(null);
        assertTrue(activity.isFinishing());

        // The captured feedback intent is launched as its own activity, to check its title and the
        // mailto intent that send() starts with the typed text.
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
        assertEquals(form.getString(R.string.activity_feedback_title), ((TextView) form.findViewById(R.id.activity_action_bar_title_tv)).getText().toString());
        ((EditText) form.findViewById(R.id.activity_feedback_content_et)).setText("更多壁纸");
        form.send(null);
        Intent mail = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("更多壁纸", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The about screen is expected to show a fixed version text.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Pretend 1.0", ((TextView) about.findViewById(R.id.activity_about_version_tv)).getText().toString());
    }

    /**
     * Resetting first means the wait ends only on a dialog from this check, never on one left from
     * an earlier call.
     */
    private Dialog checkUpdate() {
        ShadowDialog.reset();
        activity.checkUpdate(null);
        Loopers.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Where the download is expected: the app's temp directory under the apk_name string.
     */
    private File apk() {
        return new File(AppCacheUtil.getInstance().getTempDir(), activity.getString(R.string.apk_name));
    }

    /** The app's package (the resources that aapt built) signed with the key "app" of keystore. */
    private File signedBy(File keystore) throws Exception {
        // The same store password also unlocks the key, and the certificate chain of alias app
        // becomes the signer's CertPath.
        KeyStore store = KeyStore.getInstance(keystore, "android".toCharArray());
        CertPath chain = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(store.getCertificateChain("app")));
        JarSigner signer = new JarSigner.Builder((PrivateKey) store.getKey("app", "android".toCharArray()), chain).build();
        File signed = tmp.newFile("update.apk");
        // Signing the build's packaged resources gives a real signed archive; only the key differs
        // between the tests.
        try (ZipFile in = new ZipFile("target/resources.ap_"); OutputStream out = new FileOutputStream(signed)) {
            signer.sign(in, out);
        }
        return signed;
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndInstalledWhenItsSignatureMatches() throws Exception {
        // Signing with Phone.SIGNING_KEYSTORE makes the download's signature match the app's; it
        // is offered as version 2, named 2.0.
        File offered = signedBy(Phone.SIGNING_KEYSTORE);
        server.offerUpdate(2, "2.0", offered);
        Dialog dialog = checkUpdate();
        assertEquals(activity.getString(R.string.activity_setting_update_dialog_content, "2.0"),
                ((TextView) dialog.findViewById(com.duowan.pretendbaselibrary.R.id.pretend_alert_dialog_message_tv)).getText().toString());
        // Confirming starts the download in the background. The install intent is started from the
        // application context, so the wait watches the application's shadow.
        dialog.findViewById(com.duowan.pretendbaselibrary.R.id.pretend_alert_dialog_btn_confirm).performClick();

        Loopers.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Equal lengths show the whole file reached the temp location before install was started.
        assertEquals(offered.length(), apk().length());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(123));
    }

    @Test
    public void aForeignSignatureIsToldAndTheFileDeleted() throws Exception {
        File otherKey = new File(tmp.getRoot(), "other.p12");
        // keytool from the running JDK makes a fresh RSA key under the same alias and passwords,
        // so only the signature check can tell the package apart.
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", otherKey.getPath(), "-storetype", "PKCS12", "-alias", "app", "-keyalg", "RSA", "-dname", "CN=Other",
                "-storepass", "android", "-keypass", "android").start().waitFor());
        server.offerUpdate(2, "2.0", signedBy(otherKey));
        checkUpdate().findViewById(com.duowan.pretendbaselibrary.R.id.pretend_alert_dialog_btn_confirm).performClick();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait ends once notification 123 carries FLAG_AUTO_CANCEL; by then the file must be
        // deleted and no install started.
        Loopers.waitFor(() -> shadowOf(nm).getNotification(123) != null
                && (shadowOf(nm).getNotification(123).flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0);
        assertFalse(apk().exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theSameVersionOffersNothingAndAServerDownIsTold() throws Exception {
        // Version 1 is offered and no dialog may appear. With no event to wait on, a fixed
        // half-second sleep lets the background check finish before the looper is drained.
        server.offerUpdate(1, "1.0", new File("target/resources.ap_"));
        ShadowDialog.reset();
        activity.checkUpdate(null);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        // With the server stopped, the same call must end in the update-info failure toast.
        Loopers.stopServer();
        activity.checkUpdate(null);
        String fail = activity.getString(R.string.activity_setting_get_update_info_fail);
        Loopers.waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recommendSharesTheQrCodeToWechatOrTellsItIsMissing() {
        // Without WeChat installed, recommend only shows a toast.
        activity.recommend(null);
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        // Once WeChat is installed, recommend writes qrcode.jpg to the external cache and sends
        // its bytes to the WeChat package.
        activity.recommend(null);
        assertTrue(new File(activity.getExternalCacheDir(), "qrcode.jpg").exists());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", share.getPackage());
        assertNotNull(share.getByteArrayExtra("wechat.imageData"));

        // WXEntryActivity, launched with code 0, delivers WeChat's answer, which must produce the
        // success toast.
        Robolectric.buildActivity(com.duowan.ipretend.wxapi.WXEntryActivity.class, new Intent()
                .putExtra(com.tencent.mm.sdk.openapi.WXAPIFactory.EXTRA_ERR_CODE, 0)).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }
}
