package com.brasavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Runs the app from its launcher activity, as a user taps through it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @Test public void practicePatternIsEditedSavedListedAndMerged() throws Exception {
        click("教程");
        click("打开练习");
        assertNotNull(find("星花小样", TextView.class));
        PatternGridView grid = find(null, PatternGridView.class);
        grid.performClick();
        click("保存");
        List<Pattern> saved = new PatternStore(new File(activity.getFilesDir(), "patterns")).loadAll();
        assertEquals(1, saved.size());
        assertEquals(1, saved.get(0).cells[0]);
        click("作品");
        click("合并作品");
        assertNotNull(find(null, CompositionCanvas.class));
        click("保存合并图纸");
        assertEquals(2, new PatternStore(new File(activity.getFilesDir(), "patterns")).loadAll().size());
        controller.pause().stop().destroy();
    }

    @Test public void catalogIsPagedFilteredSearchedAndACaseCroppedIntoAPattern() throws Exception {
        StubServer.startTrusted(new File("stubs/server"));
        click("图纸库");
        waitFor("已加载 24 / 30 张", TextView.class);
        click("下一页");
        click("加载更多案例");
        waitFor("已加载 30 / 30 张", TextView.class);
        click("节日");
        assertNotNull(find("匹配 8 张", TextView.class));
        click("全部分类");
        find(null, EditText.class).setText("小鸭");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(find("匹配 1 张", TextView.class));
        click("查看图纸");
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(find(detail.getWindow().getDecorView(), "动物主题的拼豆图纸「小鸭」。", TextView.class));
        detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(null, CaseCropView.class);
        click("生成图纸");
        assertNotNull(find("小鸭 · 网格大小 52 × 26", TextView.class));
    }

    @Test public void homeOffersTheDownloadSiteForUpdates() {
        click("检查更新");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("从官网获取更新", shadowOf(dialog).getTitle().toString());
    }

    @Test public void boardScanAsksForPermissionsThenScans() {
        click("创作");
        click("搜索灯板");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, asked[0]);
        bluetoothOn();
        activity.onRequestPermissionsResult(15, asked, new int[] {0, 0});
        ShadowLooper.idleMainLooper();
        assertNotNull(find(BleBoard.SCANNING_STATUS, TextView.class));
    }

    @Test public void patternIsSentToAnEngineeringBoard() {
        StubBoard stub = StubBoard.advertise(bluetoothOn(), "beadfun-A1B2C3");
        click("教程");
        click("打开练习");
        click("工程联调");
        click("1. beadfun-A1B2C3 · 工程联调");
        click("发送到灯板");
        assertNotNull(find("灯板已保存「星花小样」", TextView.class));
        assertEquals("星花小样", stub.stored.name);
        assertTrue(stub.active);
    }

    @Test public void patternIsImportedIntoTheSimulatedBoardAndStepsThroughItsColours() throws Exception {
        click("教程");
        click("打开练习");
        click("导入模拟灯板");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("模拟灯板 · 星花小样 · 当前色 1 /", TextView.class);
        click("下一色");
        assertNotNull(find("当前色 2 /", TextView.class));
    }

    @Test public void simulatedFirmwareUpdateCompletes() throws Exception {
        click("创作");
        click("模拟固件升级");
        waitFor("模拟固件升级完成：2 个文件", TextView.class);
    }

    @Test public void ambientCaptionIsSavedAndMaterialsAreRenamedAndDeleted() throws Exception {
        // A still entry laid out as AmbientStore keeps one: its import needs ImageDecoder (see README),
        // and only image materials have the 重命名 dialog; captions are renamed through 编辑.
        File still = new File(activity.getFilesDir(), "ambient-materials/" + UUID.randomUUID());
        assertTrue(still.mkdirs() && new File(still, "source").createNewFile());
        Files.writeString(new File(still, "meta.json").toPath(), "{\"version\":1,\"name\":\"星空\",\"kind\":\"STILL\",\"added\":1}");
        View screen = openAmbient();
        waitFor(screen, "星空");
        AlertDialog caption = newCaption(screen, "晚安", " ");
        assertTrue(caption.isShowing());
        assertEquals("字幕参数有误", captionText(caption).getError().toString());
        captionText(caption).setText("晚安好梦");
        caption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(screen, "晚安好梦");

        assertTrue(find(screen, "重命名", TextView.class).performClick());
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = find(rename.getWindow().getDecorView(), null, EditText.class);
        name.setText(" ");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入素材名称", name.getError().toString());
        name.setText("银河");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(screen, "银河");

        View captionCard = (View) find(screen, "晚安", TextView.class).getParent();
        assertTrue(find(captionCard, "删除", TextView.class).performClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> find(screen, "晚安", TextView.class) == null);
        assertNotNull(find(screen, "银河", TextView.class));
    }

    @Test public void captionOverTheSubtitleByteLimitIsRefused() throws Exception {
        View screen = openAmbient();
        waitFor(screen, "还没有本地氛围素材");
        AlertDialog caption = newCaption(screen, "", "字".repeat(509));
        assertEquals("字幕编码超过 1016 字节", captionText(caption).getError().toString());
        assertNotNull(find(caption.getWindow().getDecorView(), "字幕 1018 / 1016 字节", TextView.class));
        captionText(caption).setText("字".repeat(508));
        caption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("字幕参数有误", captionText(caption).getError().toString());
    }

    @Test public void colorCardIsImportedAndReplacesASlotColour() throws Exception {
        click("教程");
        click("打开练习");
        pickColorCard("brand,code\nMard,A1\n");
        assertEquals("无法导入色卡：色卡 CSV 表头应为 brand,version,code,hex", ShadowToast.getTextOfLatestToast());
        pickColorCard("brand,version,code,hex\nMard,2024,A1,#D86E5C\nMard,2024,B2,#00AA55\n");
        assertEquals("已导入色卡 Mard 2024，共 2 色", ShadowToast.getTextOfLatestToast());
        assertTrue(find("C01", Button.class).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertNotNull(find("✓B2", Button.class));
        click("保存");
        Pattern saved = new PatternStore(new File(activity.getFilesDir(), "patterns")).loadAll().get(0);
        assertEquals("B2", saved.colorCode(1));
        assertEquals(0xFF00AA55, saved.palette[0]);
    }

    private View openAmbient() {
        click("氛围素材");
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(AmbientActivity.class, started).setup().get().getWindow().getDecorView();
    }

    /** Fills the new caption dialog's name and text fields and presses 保存. */
    private AlertDialog newCaption(View screen, String name, String text) {
        assertTrue(find(screen, "新建字幕", TextView.class).performClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), null, EditText.class).setText(name);
        captionText(dialog).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** The caption text field, which follows the name field and its label in the form. */
    private static EditText captionText(AlertDialog dialog) {
        EditText name = find(dialog.getWindow().getDecorView(), null, EditText.class);
        return (EditText) ((ViewGroup) name.getParent()).getChildAt(3);
    }

    private void pickColorCard(String csv) {
        click("导入色卡");
        Uri document = Uri.parse("content://documents/card-" + csv.length());
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(document));
    }

    private BluetoothAdapter bluetoothOn() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        return adapter;
    }

    private void waitFor(String text, Class<? extends View> type) throws InterruptedException {
        waitUntil(() -> find(activity.getWindow().getDecorView(), text, type) != null);
    }

    private static void waitFor(View root, String text) throws InterruptedException {
        waitUntil(() -> find(root, text, TextView.class) != null);
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private void click(String label) {
        assertTrue(label, find(label, TextView.class).performClick());
        ShadowLooper.idleMainLooper();
    }

    private <T extends View> T find(String text, Class<T> type) {
        T view = find(activity.getWindow().getDecorView(), text, type);
        assertNotNull(text, view);
        return view;
    }

    private static <T extends View> T find(View view, String text, Class<T> type) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().contains(text))) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), text, type);
            if (found != null) return found;
        }
        return null;
    }
}
