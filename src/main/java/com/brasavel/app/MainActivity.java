/*
 * The app's start. One activity shows a page at a time in its body above a row of tabs: home (the
 * ambient materials and the update check), the catalog, the guide, the pattern editor and the
 * saved works with their composition canvas. A case picked in the catalog is cropped in
 * CaseCropView and becomes a Pattern; the guide's and the catalog's practice buttons open the
 * built-in sample. The editor edits one Pattern at a time, saves it through PatternStore, recolours
 * a slot from the saved ColorCard and sends the pattern to a light board through BleBoard. It also
 * imports the pattern into SimulatedImportAdapter's in-process device and previews it on a
 * SimulatedBoard, and runs MockOtaDemo's simulated firmware update.
 * AppUpdates gets onResume, onPause, the install permission result and close from here, and may
 * prompt only while no edit is unsaved.
 */
package com.brasavel.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Request codes that route results back here: BOARD_PERMISSION_REQUEST is matched in
     * onRequestPermissionsResult and COLOR_CARD_REQUEST in onActivityResult.
     */
    private static final int BOARD_PERMISSION_REQUEST = 15, COLOR_CARD_REQUEST = 16;
    /**
     * A picked catalog region is scaled so its long edge is at most CROP_EDGE cells and reduced to
     * CROP_COLORS colours; a new blank pattern is a BLANK_SIDE square.
     */
    private static final int CROP_EDGE = 52, CROP_COLORS = 24, BLANK_SIDE = 29;
    /**
     * From API 31 a BLE scan needs the two Bluetooth runtime permissions; older releases gate
     * scanning behind fine location instead. scan() checks each entry and, if any is missing,
     * requests the whole array at once.
     */
    private static final String[] BOARD_PERMISSIONS = Build.VERSION.SDK_INT >= 31
            ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * One background thread runs the catalog image load, the simulated import, the library clear
     * and the simulated firmware update in submission order, so a long job delays the next; saving
     * works stays on the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Candidates from the latest scan. scan() empties the list just before a scan starts,
     * onDeviceFound appends to it, and showEditor turns each entry into one connect button.
     */
    private final List<BleBoard.Candidate> boards = new ArrayList<>();
    private CatalogRepository repository;
    private CatalogScreen catalog;
    private PatternStore store;
    private BleBoard board;
    private AppUpdates updates;
    /**
     * Created once and kept across imports; connect() is called before each preview because
     * preview throws without a connection.
     */
    private final SimulatedBoard simulatedBoard = new SimulatedBoard();
    /**
     * Made on the first import and replaced whenever isReady() is false; the clear button on the
     * simulated board page uses this same instance.
     */
    private SimulatedImportAdapter importer;
    private FrameLayout body;
    private PatternGridView grid;
    private TextView boardStatus;
    /**
     * Edits never change this pattern in place; withCell and replaceColor return a new Pattern
     * that is assigned back here.
     */
    private Pattern current;
    /** Palette code that a tapped cell gets; 0 clears the cell. */
    private int code = 1;
    /**
     * dirty is true from an edit or an unsaved import until save() succeeds or open() is called
     * with edited false. engineeringScan remembers which scan asked for permissions so the granted
     * result resumes the same kind.
     */
    private boolean dirty, engineeringScan;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        repository = new CatalogRepository(this);
        // The catalog hands a picked case to crop() and its practice action opens the built-in
        // sample as unedited.
        catalog = new CatalogScreen(this, repository, this::crop, () -> open(Pattern.sample(), false));
        store = new PatternStore(new File(getFilesDir(), "patterns"));
        // The lambda reads dirty each time AppUpdates asks, not a copy taken here.
        updates = new AppUpdates(this, () -> !dirty);
        board = new BleBoard(this, new BleBoard.Listener() {
            @Override public void onDeviceFound(BleBoard.Candidate candidate) {
                boards.add(candidate);
                // A new candidate rebuilds the editor so its button shows, but only while the
                // editor grid is on screen; on other pages the candidate waits in the list for the
                // next showEditor.
                if (current != null && grid != null && grid.isAttachedToWindow()) showEditor();
            }
            @Override public void onStatus(String message) { boardStatus(message); }
            @Override public void onReady(boolean ready) { boardStatus(ready ? "灯板已就绪" : "灯板未连接"); }
            @Override public void onProgress(int sentBytes, int totalBytes) { boardStatus("正在发送 " + sentBytes + " / " + totalBytes + " 字节"); }
            @Override public void onSaved(Pattern pattern) { boardStatus("灯板已保存「" + pattern.name + "」"); }
            @Override public void onError(String message) { boardStatus(message); }
        });
        // One status view shared by every editor page, so the last board message survives page
        // rebuilds.
        boardStatus = text("灯板未连接", 13);

        LinearLayout root = column(0);
        root.setBackgroundColor(Brand.BACKGROUND);
        body = new FrameLayout(this);
        // A height of 0 with weight 1 gives the body all the height the tab row leaves; -1 is
        // MATCH_PARENT.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout tabs = new LinearLayout(this);
        tab(tabs, "首页", R.drawable.ic_home, this::showHome);
        tab(tabs, "图纸库", R.drawable.ic_gallery, () -> show(catalog.render(), true));
        tab(tabs, "教程", R.drawable.ic_guide, () -> show(new GuideScreen(this, () -> open(Pattern.sample(), false)), true));
        // Reopens the pattern being edited with its dirty flag kept, or a new blank BLANK_SIDE
        // square when nothing has been opened yet; either way open() resets the selected code.
        tab(tabs, "创作", R.drawable.ic_create, () -> open(current == null ? Pattern.blank(BLANK_SIDE) : current, dirty));
        tab(tabs, "作品", R.drawable.ic_works, this::showWorks);
        root.addView(tabs);
        setContentView(root);
        showHome();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.onResume();
    }

    @Override
    protected void onPause() {
        // AppUpdates is told before the activity's own pause work runs.
        updates.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        catalog.close();
        board.close();
        updates.close();
        // Drops queued jobs and interrupts the running one. The crop success path and the import
        // result check isDestroyed before building views.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Forwarded without looking at the result code or data; the colour-card check below then
        // returns for this request.
        if (request == AppUpdates.INSTALL_PERMISSION_REQUEST) updates.onPermissionResult();
        if (request != COLOR_CARD_REQUEST || result != RESULT_OK || data == null) return;
        // readCsv failures, including parse errors thrown as RuntimeException, become a toast;
        // saveColorCard runs only after a card has been read.
        try (InputStream input = getContentResolver().openInputStream(data.getData())) {
            ColorCard card = ColorCard.readCsv(input);
            store.saveColorCard(card);
            toast("已导入色卡 " + card.brand + " " + card.version + "，共 " + card.colors.size() + " 色");
        } catch (IOException | RuntimeException error) {
            toast("无法导入色卡：" + error.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request != BOARD_PERMISSION_REQUEST) return;
        // Any denial stops here with a status message. An empty results array passes the loop, and
        // scan() then checks each permission again itself.
        for (int result : results) if (result != PackageManager.PERMISSION_GRANTED) { boardStatus("请允许蓝牙权限"); return; }
        scan(engineeringScan);
    }

    private void showHome() {
        LinearLayout page = column(16);
        page.addView(text(getString(R.string.app_name), 28));
        page.addView(text(getString(R.string.brand_tagline), 15));
        page.addView(button("氛围素材", () -> startActivity(new Intent(this, AmbientActivity.class))));
        page.addView(button(updates.versionLabel() + " · 检查更新", () -> updates.check(true)));
        show(page, true);
    }

    private void crop(CatalogRepository.Case item) {
        toast("正在载入原图…");
        // The image is loaded off the UI thread with 2048 passed as loadImage's size bound; the
        // view work is posted back and skipped once the activity is destroyed.
        worker.execute(() -> {
            try {
                Bitmap image = repository.loadImage(item, false, 2048);
                runOnUiThread(() -> { if (!isDestroyed()) showCrop(item, image); });
            } catch (IOException | RuntimeException error) {
                runOnUiThread(() -> toast("原图载入失败：" + error.getMessage()));
            }
        });
    }

    private void showCrop(CatalogRepository.Case item, Bitmap image) {
        LinearLayout page = column(16);
        CaseCropView cropView = new CaseCropView(this, image);
        page.addView(text(item.title, 20));
        page.addView(cropView, new LinearLayout.LayoutParams(-1, 0, 1));
        page.addView(button("使用全图", cropView::reset));
        page.addView(button("生成图纸", () -> {
            Rect region = cropView.selectionPixels();
            // Scale is capped at 1, so small regions are never enlarged. Example: a 400 × 200
            // selection gives 52/400 = 0.13 and a 52 × 26 pattern, while a 30 × 20 selection stays
            // 30 × 20.
            float scale = Math.min(1f, CROP_EDGE / (float) Math.max(region.width(), region.height()));
            // The floor of 1 keeps thin strips valid: a 1000 × 5 selection scales its height to
            // round(0.26) = 0 and is raised to 1.
            int width = Math.max(1, Math.round(region.width() * scale));
            int height = Math.max(1, Math.round(region.height() * scale));
            // createBitmap copies just the selected region, and the filtered scale smooths it down
            // to width × height cells.
            Bitmap picked = Bitmap.createScaledBitmap(
                    Bitmap.createBitmap(image, region.left, region.top, region.width(), region.height()), width, height, true);
            int[] pixels = new int[width * height];
            // Pixels are read row by row with a stride of width into one ARGB int per cell. The
            // result opens as edited because it has not been saved yet.
            picked.getPixels(pixels, 0, width, 0, 0, width, height);
            open(Pattern.fromPixels(item.title, width, height, pixels, CROP_COLORS), true);
        }));
        // Not wrapped in a ScrollView, so the weighted crop view gets a bounded height to fill.
        show(page, false);
    }

    private void open(Pattern pattern, boolean edited) {
        current = pattern;
        dirty = edited;
        // Selects slot 1 when the palette has any colour and falls back to 0 (erase) for an empty
        // palette, so the selected slot always exists.
        code = Math.min(1, pattern.palette.length);
        showEditor();
    }

    /**
     * Builds the whole page again from current on every call; swatch taps, recolouring and newly
     * found boards all come back through here.
     */
    private void showEditor() {
        LinearLayout page = column(12);
        page.addView(text(current.name + " · " + getString(R.string.grid_size) + " " + current.width + " × " + current.height
                + " · " + getString(R.string.bead_count) + " " + current.beadCount()
                + " · " + getString(R.string.local_color_count) + " " + current.usedColorCount(), 13));
        grid = new PatternGridView(this);
        grid.setPattern(current, 0, this::paint);
        page.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout palette = new LinearLayout(this);
        // Slots run from 0 to palette.length inclusive: 0 is the erase swatch and slot n shows
        // palette[n - 1]. A three-colour palette gives four swatches, and the tick marks the one
        // equal to code.
        for (int slot = 0; slot <= current.palette.length; slot++) {
            int chosen = slot;
            Button swatch = button((slot == code ? "✓" : "") + (slot == 0 ? "擦除" : current.colorCode(slot)), () -> {
                code = chosen;
                showEditor();
            });
            if (slot > 0) {
                int color = current.palette[slot - 1];
                swatch.setBackgroundColor(color);
                // The same weighted brightness as PatternGridView's cell numbers keeps the label
                // readable.
                int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
                // Example: pure red gives 76245 / 1000 = 76, below 145, so the label is white;
                // yellow gives (76245 + 149685) / 1000 = 225, so the label is ink.
                swatch.setTextColor(brightness >= 145 ? Brand.INK : Brand.WHITE);
                // Only colour swatches take a long press; it offers to swap that slot for a colour
                // from the saved card.
                swatch.setOnLongClickListener(view -> { recolor(chosen); return true; });
            }
            palette.addView(swatch);
        }
        page.addView(scrollRow(palette));
        LinearLayout actions = new LinearLayout(this);
        // Zooming in and then out by 1.5 and its reciprocal returns the grid to the same scale.
        actions.addView(button("放大", () -> grid.changeZoom(1.5f)));
        actions.addView(button("缩小", () -> grid.changeZoom(1 / 1.5f)));
        actions.addView(button("保存", this::save));
        // Opens the system document picker for any text file; the result comes back in
        // onActivityResult under COLOR_CARD_REQUEST.
        actions.addView(button("导入色卡", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("text/*"), COLOR_CARD_REQUEST)));
        page.addView(scrollRow(actions));
        LinearLayout boardRow = new LinearLayout(this);
        boardRow.addView(button("搜索灯板", () -> scan(false)));
        boardRow.addView(button("工程联调", () -> scan(true)));
        for (BleBoard.Candidate candidate : boards) boardRow.addView(button(candidate.listLabel(), () -> board.connect(candidate)));
        boardRow.addView(button("发送到灯板", () -> board.send(current, true)));
        boardRow.addView(button("断开", board::disconnect));
        boardRow.addView(button("导入模拟灯板", this::importToSimulation));
        // The firmware demo blocks, so it runs on the worker. A COMPLETE phase shows the file and
        // byte totals, and any other phase shows the progress detail.
        boardRow.addView(button("模拟固件升级", () -> worker.execute(() -> {
            MockOtaSession.Progress progress = MockOtaDemo.run(false);
            runOnUiThread(() -> boardStatus(progress.phase() == MockOtaSession.Phase.COMPLETE
                    ? "模拟固件升级完成：" + progress.totalFiles() + " 个文件，" + progress.totalBytes() + " 字节"
                    : "模拟固件升级需要恢复：" + progress.detail()));
        })));
        page.addView(scrollRow(boardRow));
        // A view can have only one parent, so the shared status view must leave the old page
        // before the new page adds it, or addView throws IllegalStateException.
        if (boardStatus.getParent() != null) ((LinearLayout) boardStatus.getParent()).removeView(boardStatus);
        page.addView(boardStatus);
        show(page, false);
    }

    private void importToSimulation() {
        // The dialog imports the pattern shown when it opened, even if current changes while it is
        // up.
        Pattern source = current;
        // The default origin centres the pattern on the CreationPattern.SIDE square. Integer
        // division puts an odd leftover cell after the pattern.
        EditText originX = number((CreationPattern.SIDE - source.width) / 2);
        EditText originY = number((CreationPattern.SIDE - source.height) / 2);
        LinearLayout fields = column(16);
        fields.addView(originX);
        fields.addView(originY);
        new AlertDialog.Builder(this).setTitle(R.string.import_origin_coordinates).setView(fields).setNegativeButton("取消", null)
                .setPositiveButton("导入", (dialog, which) -> {
                    CreationPattern creation;
                    try {
                        creation = CreationPattern.from(source,
                                Integer.parseInt(originX.getText().toString()), Integer.parseInt(originY.getText().toString()));
                    } catch (IllegalArgumentException error) {
                        toast(error.getMessage());
                        return;
                    }
                    if (importer == null || !importer.isReady()) importer = new SimulatedImportAdapter();
                    // Captured so the worker task talks to the adapter chosen now, even if the
                    // field is replaced before the task runs.
                    SimulatedImportAdapter device = importer;
                    worker.execute(() -> {
                        // send blocks on the worker until the device replies, and each observer
                        // update is posted to the UI thread before it touches the status view.
                        DeviceProtocolAdapter.Reply reply = device.send(creation, new DeviceProtocolAdapter.TransferObserver() {
                            @Override public void bytesTransferred(int completed, int total) {
                                runOnUiThread(() -> boardStatus("正在导入 " + completed + " / " + total + " 字节"));
                            }
                            @Override public void waitingForStorage() { runOnUiThread(() -> boardStatus("等待设备保存…")); }
                        });
                        runOnUiThread(() -> {
                            if (isDestroyed()) return;
                            // Only a CONFIRMED reply leads to a preview; any other outcome shows
                            // the reply's detail and stays on the editor.
                            if (reply.outcome != DeviceProtocolAdapter.Outcome.CONFIRMED) {
                                boardStatus(reply.detail);
                                return;
                            }
                            simulatedBoard.connect();
                            simulatedBoard.preview(creation);
                            showSimulatedBoard();
                        });
                    });
                }).show();
    }

    private void showSimulatedBoard() {
        Pattern shown = simulatedBoard.activePattern();
        LinearLayout page = column(12);
        page.addView(text("模拟灯板 · " + shown.name + " · 当前色 " + simulatedBoard.activeColor() + " / " + shown.palette.length
                + " " + shown.colorCode(simulatedBoard.activeColor()), 13));
        PatternGridView view = new PatternGridView(this);
        view.setPattern(shown, simulatedBoard.activeColor(), null);
        page.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout row = new LinearLayout(this);
        // stepColor keeps the active colour between 1 and the colour count, so repeated taps at
        // either end stay there.
        row.addView(button("上一色", () -> { simulatedBoard.stepColor(-1); showSimulatedBoard(); }));
        row.addView(button("下一色", () -> { simulatedBoard.stepColor(1); showSimulatedBoard(); }));
        row.addView(button("清空图纸库", () -> worker.execute(() -> {
            // Clears the same adapter that made the import, on the worker because the call blocks.
            DeviceProtocolAdapter.Reply reply = importer.clearCreationLibrary();
            runOnUiThread(() -> toast(reply.outcome == DeviceProtocolAdapter.Outcome.CONFIRMED ? "已清空图纸库" : reply.detail));
        })));
        // Leaves the simulation and returns to the editor with current unchanged.
        row.addView(button("断开", () -> { simulatedBoard.disconnect(); showEditor(); }));
        page.addView(scrollRow(row));
        show(page, false);
    }

    private void paint(int x, int y, int index) {
        Pattern next = current.withCell(x, y, code);
        // The identity check means withCell returned the pattern unchanged, so nothing is marked
        // dirty or redrawn. Otherwise only the grid is refreshed, and the header counts update on
        // the next showEditor.
        if (next == current) return;
        current = next;
        dirty = true;
        grid.setPattern(current, 0, this::paint);
    }

    private void save() {
        try {
            store.save(current);
            // Cleared only after a successful write; a failed save keeps the edit marked unsaved.
            dirty = false;
            toast("已保存「" + current.name + "」");
        } catch (IOException error) {
            toast("保存失败：" + error.getMessage());
        }
    }

    private void recolor(int slot) {
        ColorCard card;
        try {
            // A load failure is treated the same as having no card: both end in the toast below.
            card = store.loadColorCard();
        } catch (IOException | RuntimeException error) {
            card = null;
        }
        if (card == null) {
            toast("请先导入色卡");
            return;
        }
        List<ColorCard.Color> colors = card.colors;
        String[] labels = new String[colors.size()];
        // Labels follow the card's colour order, so the dialog's which indexes the same colours
        // list.
        for (int i = 0; i < labels.length; i++) labels[i] = colors.get(i).code;
        new AlertDialog.Builder(this).setTitle("替换色号 " + current.colorCode(slot)).setItems(labels, (dialog, which) -> {
            // The pattern swaps in the picked card colour and is rebuilt so the swatch shows it.
            current = current.replaceColor(slot, colors.get(which));
            dirty = true;
            showEditor();
        }).show();
    }

    private void scan(boolean engineering) {
        for (String permission : BOARD_PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Remembers the mode and returns; onRequestPermissionsResult calls scan again once
                // all are granted.
                engineeringScan = engineering;
                requestPermissions(BOARD_PERMISSIONS, BOARD_PERMISSION_REQUEST);
                return;
            }
        }
        BleBoard.ScanAvailability availability = board.scanAvailability();
        if (availability != BleBoard.ScanAvailability.READY) {
            // OFF gets its own message; any other state that is not READY gets the general one.
            boardStatus(availability == BleBoard.ScanAvailability.OFF ? "请打开手机蓝牙" : "蓝牙暂不可用");
            return;
        }
        // Cleared only when a scan is about to start, so a blocked attempt keeps the previous
        // list.
        boards.clear();
        if (engineering) board.startEngineeringScan(); else board.startScan();
    }

    private void showWorks() {
        List<Pattern> saved;
        try {
            saved = store.loadAll();
        } catch (IOException error) {
            // A read failure shows an empty list with a toast instead of leaving the page.
            saved = new ArrayList<>();
            toast("无法读取作品：" + error.getMessage());
        }
        LinearLayout page = column(16);
        page.addView(text("我的作品", 24));
        for (Pattern pattern : saved) {
            Button item = button(pattern.name + " · " + pattern.width + " × " + pattern.height, () -> open(pattern, false));
            item.setOnLongClickListener(view -> {
                new AlertDialog.Builder(this).setTitle("删除「" + pattern.name + "」？").setNegativeButton("取消", null)
                        .setPositiveButton("删除", (dialog, which) -> {
                            try {
                                store.delete(pattern.id);
                            } catch (IOException error) {
                                toast("删除失败：" + error.getMessage());
                            }
                            // The list is rebuilt whether or not the delete succeeded.
                            showWorks();
                        }).show();
                return true;
            });
            page.addView(item);
        }
        // saved is assigned again in the catch block, so the lambda needs this effectively final
        // copy.
        List<Pattern> works = saved;
        if (!works.isEmpty()) page.addView(button("合并作品", () -> showComposition(works)));
        show(page, true);
    }

    private void showComposition(List<Pattern> works) {
        PatternComposition composition = new PatternComposition(works);
        // Pieces are laid out before the canvas is built, so the first draw shows them placed.
        composition.autoArrange();
        // The canvas's callbacks must reach the canvas being constructed; a one-element array is
        // effectively final and is filled right after construction.
        CompositionCanvas[] canvas = new CompositionCanvas[1];
        canvas[0] = new CompositionCanvas(this, composition, piece -> canvas[0].select(piece),
                piece -> pieceMenu(composition, canvas[0], piece));
        LinearLayout page = column(16);
        page.addView(text("合并画布", 24));
        page.addView(canvas[0]);
        for (PatternComposition.Piece piece : composition.pieces()) {
            page.addView(button(piece.source.name, () -> {
                canvas[0].select(piece);
                pieceMenu(composition, canvas[0], piece);
            }));
        }
        page.addView(button("保存合并图纸", () -> {
            try {
                Pattern merged = composition.toPattern("合并图纸");
                store.save(merged);
                // The merged pattern opens as unedited because it has just been saved. toPattern's
                // IllegalArgumentException and save's IOException become a toast.
                open(merged, false);
            } catch (IOException | IllegalArgumentException error) {
                toast(error.getMessage());
            }
        }));
        show(page, true);
    }

    private void pieceMenu(PatternComposition composition, CompositionCanvas canvas, PatternComposition.Piece piece) {
        // The third label is chosen from placed when the menu opens, and the same test picks the
        // action.
        String[] actions = {"旋转", "移到最上层", piece.placed ? "移出画布" : "放回画布"};
        new AlertDialog.Builder(this).setTitle(piece.source.name).setItems(actions, (dialog, which) -> {
            if (which == 0) composition.rotate(piece);
            else if (which == 1) composition.bringToFront(piece);
            else if (piece.placed) composition.remove(piece);
            else if (!composition.place(piece)) toast("画布上没有空位");
            // Only the canvas is redrawn; the piece buttons below it are left as they are.
            canvas.invalidate();
        }).show();
    }

    private void boardStatus(String message) {
        boardStatus.setText(message);
    }

    /**
     * Replaces the page in the body. Pages that scroll are wrapped in a vertical ScrollView; the
     * editor and crop pages are not, because they give a weighted child the remaining height.
     */
    private void show(View page, boolean scroll) {
        body.removeAllViews();
        if (scroll) {
            ScrollView scrollView = new ScrollView(this);
            scrollView.addView(page);
            page = scrollView;
        }
        body.addView(page, new FrameLayout.LayoutParams(-1, -1));
    }

    private void tab(LinearLayout tabs, String label, int icon, Runnable action) {
        Button tab = button(label, action);
        tab.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        // A width of 0 with equal weights splits the row evenly among the tabs, and the icon sits
        // above the label.
        tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * Lets button rows wider than the screen scroll sideways.
     */
    private HorizontalScrollView scrollRow(LinearLayout row) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(row);
        return scroll;
    }

    private LinearLayout column(int paddingDp) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp));
        return view;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Brand.INK);
        return view;
    }

    private EditText number(int value) {
        EditText view = new EditText(this);
        view.setInputType(InputType.TYPE_CLASS_NUMBER);
        view.setText(String.valueOf(value));
        return view;
    }

    private Button button(String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setOnClickListener(clicked -> action.run());
        return view;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Converts dp to pixels: at density 2.625, 12 dp is 31.5 and rounds to 32 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
