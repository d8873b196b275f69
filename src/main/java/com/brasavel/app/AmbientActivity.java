/*
 * Builds a single-screen activity entirely in code. It lists locally stored ambient materials
 * grouped by kind and lets the user import still or GIF images through the system document picker,
 * create and edit scrolling captions, and rename, delete and preview materials. Every change goes
 * through updateLibrary, which runs the change and a reload of the store on one background worker,
 * then posts the outcome back to the UI thread. There, render rebuilds the whole body from the
 * materials list. The busy, loadFailed and operation fields are UI-thread state shared by render
 * and updateLibrary, and operation works as a generation counter so that only the latest request
 * repaints.
 */
package com.brasavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.app.AmbientStore.Caption;
import com.brasavel.app.AmbientStore.InvalidMedia;
import com.brasavel.app.AmbientStore.Kind;
import com.brasavel.app.AmbientStore.Material;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AmbientActivity extends Activity {
  /**
   * Request codes for the document picker; onActivityResult maps them back to a Kind and ignores
   * any other code.
   */
  private static final int PICK_STILL = 10;
  private static final int PICK_GIF = 11;
  /**
   * A caption stores the spinner position into these arrays rather than the label, so reordering
   * an array changes the meaning of indexes already saved.
   */
  private static final String[] COLOR_LABELS = {
      "暖白", "浅紫", "星黄", "湖蓝", "樱粉"
  };
  private static final String[] SPEED_LABELS = {
      "慢速", "标准", "快速"
  };
  private static final String[] FONT_LABELS = {
      "默认", "衬线", "等宽"
  };

  /**
   * One thread runs every store change, reload and preview read in submission order, so a reload
   * queued after a change always sees that change.
   */
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor();

  /**
   * A store mutation run on the worker; updateLibrary turns InvalidMedia into its own message and
   * any other IOException or RuntimeException into the caller's failure text.
   */
  private interface Change {
    void run() throws IOException;
  }

  private AmbientStore store;
  private LinearLayout body;
  /**
   * Starts empty so render can run before the first load has finished.
   */
  private List<Material> materials = Collections.emptyList();
  /**
   * Incremented on the UI thread for each updateLibrary call and compared again on the UI thread,
   * so it needs no synchronization.
   */
  private int operation;
  /**
   * True from a request until its result is applied; render and addAction use it to disable every
   * action button and show the progress notice.
   */
  private boolean busy;
  /**
   * Set when the last reload failed; render then offers a retry button instead of the
   * empty-library text.
   */
  private boolean loadFailed;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    store = new AmbientStore(
        new File(getFilesDir(), "ambient-materials"));
    LinearLayout root = column();
    root.setBackgroundColor(Brand.BACKGROUND);
    // Light system bars with transparent colors let content draw underneath them, so the insets
    // listener below pads the root to keep the bar and list out from under them.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      // API 30 and later read typed insets that include the display cutout; older versions fall
      // back to the system window insets.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets hidden = insets.getInsets(
            WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
        view.setPadding(
            hidden.left, hidden.top, hidden.right, hidden.bottom);
      } else {
        view.setPadding(
            insets.getSystemWindowInsetLeft(),
            insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());
      }
      // Returning the insets unconsumed leaves them available to child views.
      return insets;
    });

    LinearLayout bar = row();
    bar.setPadding(dp(16), dp(5), dp(16), dp(5));
    bar.setBackgroundColor(Brand.WHITE);
    TextView back = button("返回", Brand.ACCENT, Brand.LAVENDER,
        this::finish);
    back.setPadding(dp(12), 0, dp(12), 0);
    bar.addView(back);
    TextView title = text("氛围素材", 19, Brand.INK, true);
    title.setGravity(Gravity.CENTER);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      title.setAccessibilityHeading(true);
    }
    bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Empty fixed-width view on the right that offsets the back button on the left, so the
    // weighted title is not pushed off centre.
    View balance = new View(this);
    bar.addView(balance, new LinearLayout.LayoutParams(dp(52), 1));
    root.addView(bar);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    body = column();
    body.setPadding(dp(16), dp(18), dp(16), dp(24));
    scroll.addView(body, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Zero height with weight 1 makes the scroll view take all the height left below the bar.
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    // Requested after setContentView so the listener runs once the root is attached.
    root.requestApplyInsets();
    // The first load passes no change and no success text, so a toast appears only if reading the
    // store fails.
    updateLibrary(null, null, "无法读取氛围素材");
  }

  @Override
  protected void onDestroy() {
    // shutdown lets queued tasks finish but accepts no new ones; their UI callbacks check
    // isDestroyed before touching views.
    worker.shutdown();
    super.onDestroy();
  }

  /**
   * Rebuilds the body from scratch on every call: intro text, action row, optional busy notice,
   * retry or empty text, then one section per Kind in enum order. A heading is added only before
   * the first material of its kind, so kinds with no materials get no heading.
   */
  private void render() {
    body.removeAllViews();
    add(body, text("在手机上准备和预览氛围素材。", 15,
        Brand.MUTED, false), 0);

    LinearLayout actions = row();
    addAction(actions, "导入静态图", true,
        () -> pickImage(false));
    addAction(actions, "导入 GIF", false,
        () -> pickImage(true));
    addAction(actions, "新建字幕", false,
        () -> editCaption(null));
    add(body, actions, 12);

    if (busy) {
      TextView notice = text("正在处理素材…", 13, Brand.MUTED, false);
      notice.setAccessibilityLiveRegion(
          View.ACCESSIBILITY_LIVE_REGION_POLITE);
      add(body, notice, 10);
    }
    if (loadFailed) {
      TextView retry = button("重试读取", Brand.ACCENT, Brand.LAVENDER,
          () -> updateLibrary(null, null, "无法读取氛围素材"));
      retry.setEnabled(!busy);
      add(body, retry, 10);
    } else if (materials.isEmpty() && !busy) {
      add(body, text("还没有本地氛围素材", 16,
          Brand.MUTED, false), 22);
    }
    for (Kind kind : Kind.values()) {
      boolean heading = true;
      for (Material material : materials) {
        if (material.kind() != kind) {
          continue;
        }
        if (heading) {
          TextView title = text(kind.title, 19,
              Brand.INK, true);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setAccessibilityHeading(true);
          }
          add(body, title, 19);
          heading = false;
        }
        add(body, materialCard(material), 8);
      }
    }
  }

  /**
   * One card per material; a TEXT card shows the caption text clipped to two lines and offers
   * Edit, which also covers renaming, while image cards offer Rename.
   */
  private View materialCard(Material material) {
    LinearLayout card = column();
    card.setPadding(dp(13), dp(12), dp(13), dp(12));
    card.setBackground(shape(Brand.WHITE, 17, Brand.BORDER));
    add(card, text(material.name(), 17, Brand.INK, true), 0);
    String detail;
    switch (material.kind()) {
      case STILL:
        detail = "104 × 104 格预览";
        break;
      case GIF:
        detail = "GIF · 原始帧时序";
        break;
      case TEXT:
        detail = material.caption().text();
        break;
      default:
        // Fails loudly if a Kind constant is added without a detail text here.
        throw new AssertionError();
    }
    TextView detailView = text(detail, 13, Brand.MUTED, false);
    detailView.setMaxLines(2);
    detailView.setEllipsize(TextUtils.TruncateAt.END);
    add(card, detailView, 4);
    LinearLayout actions = row();
    addAction(actions, "预览", false, () -> preview(material));
    if (material.kind() == Kind.TEXT) {
      addAction(actions, "编辑", false,
          () -> editCaption(material));
    } else {
      addAction(actions, "重命名", false, () -> rename(material));
    }
    addAction(actions, "删除", false,
        () -> confirmDelete(material));
    add(card, actions, 7);
    return card;
  }

  /**
   * The GIF picker filters on image/gif; the still picker accepts any image type, and the request
   * code records which kind the result becomes.
   */
  private void pickImage(boolean animated) {
    Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(animated ? "image/gif" : "image/*");
    int code = animated ? PICK_GIF : PICK_STILL;
    try {
      startActivityForResult(request, code);
    } catch (ActivityNotFoundException missing) {
      message("这台手机无法打开文件选择器");
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Ignores other request codes, cancelled picks and results without data.
    if ((request != PICK_STILL && request != PICK_GIF)
        || result != Activity.RESULT_OK || data == null) {
      return;
    }
    Uri source = data.getData();
    if (source == null) {
      return;
    }
    Kind kind = request == PICK_GIF ? Kind.GIF : Kind.STILL;
    // The name lookup and stream opening both run on the worker inside the change; a null stream
    // becomes an IOException, so the user sees the import failure text, and try-with-resources
    // closes the stream after importImage returns or throws.
    updateLibrary(() -> {
      String name = displayName(source, kind.title);
      try (InputStream input =
               getContentResolver().openInputStream(source)) {
        if (input == null) {
          throw new IOException("No selected file");
        }
        store.importImage(kind, name, input);
      }
    }, "素材已保存到手机", "导入失败，请重新选择图片");
  }

  /**
   * Asks the provider for DISPLAY_NAME and returns it only when non-blank; a null cursor, no rows,
   * a blank name such as "  ", or a RuntimeException from the query all yield the fallback kind
   * title.
   */
  private String displayName(Uri source, String fallback) {
    try (Cursor cursor = getContentResolver().query(
        source,
        new String[] {OpenableColumns.DISPLAY_NAME},
        null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        String name = cursor.getString(0);
        if (name != null && !name.trim().isEmpty()) {
          return name;
        }
      }
    } catch (RuntimeException ignored) {
    }
    return fallback;
  }

  /**
   * Shows the dialog first, then fills it. Captions render immediately on the UI thread, while
   * image reads go to the worker and are applied only if the dialog is still showing and the
   * activity is alive.
   */
  private void preview(Material material) {
    LinearLayout content = column();
    content.setPadding(dp(20), dp(12), dp(20), 0);
    TextView status = text(
        material.kind().title + " · 本地预览", 14,
        Brand.MUTED, false);
    add(content, status, 0);
    AmbientPreview image = new AmbientPreview(this);
    image.setContentDescription(getString(
        R.string.ambient_preview_dimensions,
        material.kind().title));
    add(content, image, 9, dp(262));
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(material.name())
        .setView(content)
        .setPositiveButton("关闭", null);
    // The encoding mock is only offered in debuggable builds.
    if (material.kind() == Kind.TEXT
        && (getApplicationInfo().flags
        & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      builder.setNeutralButton("模拟编码",
          (dialog, which) -> showCaptionMock(material.caption()));
    }
    AlertDialog dialog = builder.show();
    if (material.kind() == Kind.TEXT) {
      image.showCaption(material.caption());
      return;
    }
    status.setText("正在读取素材…");
    // Queued on the same single worker, so a preview requested during a pending change waits for
    // that change and reload to finish.
    worker.execute(() -> {
      try {
        if (material.kind() == Kind.STILL) {
          Bitmap bitmap = store.readStill(material);
          runOnUiThread(() -> {
            if (dialog.isShowing() && !isDestroyed()) {
              status.setText(getString(
                  R.string.ambient_preview_dimensions,
                  material.kind().title));
              image.showStill(bitmap);
            } else {
              // A bitmap that can no longer be shown is recycled here.
              bitmap.recycle();
            }
          });
        } else {
          AmbientImages.Animation animation =
              store.readAnimation(material);
          runOnUiThread(() -> {
            if (dialog.isShowing() && !isDestroyed()) {
              status.setText(getString(
                  R.string.ambient_preview_dimensions,
                  material.kind().title));
              image.showAnimation(animation);
            }
          });
        }
      } catch (IOException | RuntimeException unavailable) {
        runOnUiThread(() -> {
          if (dialog.isShowing() && !isDestroyed()) {
            status.setText("无法预览此素材");
          }
        });
      }
    });
  }

  /**
   * Shows the value from subtitleByteLength next to the length of the payload built by
   * subtitleForMock for the same text.
   */
  private void showCaptionMock(Caption caption) {
    byte[] payload = AmbientCodec.subtitleForMock(caption.text());
    new AlertDialog.Builder(this)
        .setTitle("字幕模拟编码")
        .setMessage(getString(R.string.ambient_subtitle_mock,
            AmbientCodec.subtitleByteLength(caption.text()),
            payload.length))
        .setPositiveButton("关闭", null)
        .show();
  }

  /**
   * A null original means a new caption with defaults color 0, speed 1 and font 0. The name is
   * capped at 80 characters, while the caption text has no length filter and is limited by encoded
   * bytes instead.
   */
  private void editCaption(Material original) {
    Caption current = original == null
        ? null : original.caption();
    EditText name = editor("素材名称",
        original == null ? "" : original.name(), 80);
    EditText words = editor("字幕内容",
        current == null ? "" : current.text(), 0);
    Spinner color = spinner(COLOR_LABELS,
        current == null ? 0 : current.colorIndex(), "字幕颜色");
    Spinner speed = spinner(SPEED_LABELS,
        current == null ? 1 : current.speedIndex(), "滚动速度");
    Spinner font = spinner(FONT_LABELS,
        current == null ? 0 : current.fontIndex(), "字幕字体");

    LinearLayout form = column();
    form.setPadding(dp(20), dp(6), dp(20), dp(8));
    add(form, text("素材名称", 13, Brand.MUTED, true), 0);
    add(form, name, 0);
    add(form, text("字幕内容", 13, Brand.MUTED, true), 8);
    add(form, words, 0);
    TextView byteMeter = text("", 13, Brand.MUTED, false);
    add(form, byteMeter, 3);
    add(form, text("颜色、速度和字体用于手机预览。", 13,
            Brand.MUTED, false), 7);
    add(form, setting("颜色", color), 4);
    add(form, setting("速度", speed), 0);
    add(form, setting("字体", font), 0);
    AmbientPreview image = new AmbientPreview(this);
    image.setContentDescription("滚动字幕预览");
    add(form, image, 7, dp(148));

    // Recomputes the byte meter, turns it red above 1016 bytes and refreshes the preview; an
    // oversized caption makes readCaption throw, so the preview is cleared rather than showing it.
    Runnable update = () -> {
      long bytes = AmbientCodec.subtitleByteLength(words.getText());
      byteMeter.setText(getString(
          R.string.ambient_subtitle_bytes,
          bytes, AmbientCodec.MAX_SUBTITLE_BYTES));
      byteMeter.setTextColor(
          bytes > AmbientCodec.MAX_SUBTITLE_BYTES
              ? 0xFFA42144 : Brand.MUTED);
      try {
        image.showCaption(readCaption(words, color, speed, font));
      } catch (IllegalArgumentException ignored) {
        image.showCaption(null);
      }
    };
    words.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence text,
                                    int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence text,
                                int start, int before, int count) {
        update.run();
      }

      @Override
      public void afterTextChanged(Editable text) {
      }
    });
    AdapterView.OnItemSelectedListener selected =
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent,
                                     View view, int position, long id) {
            update.run();
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {
          }
        };
    color.setOnItemSelectedListener(selected);
    speed.setOnItemSelectedListener(selected);
    font.setOnItemSelectedListener(selected);
    // Run once so the meter and preview match the initial values before any edit.
    update.run();

    ScrollView scroll = new ScrollView(this);
    scroll.addView(form);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(original == null
            ? "新建滚动字幕" : "编辑滚动字幕")
        .setView(scroll)
        .setNegativeButton("取消", null)
        .setPositiveButton("保存", null)
        .show();
    // The positive button's listener is replaced after show, which keeps the dialog open when
    // validation fails; getButton returns the button only once the dialog has been shown.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(view -> {
          Caption saved;
          try {
            saved = readCaption(words, color, speed, font);
          } catch (IllegalArgumentException invalid) {
            words.setError(invalid.getMessage());
            words.requestFocus();
            return;
          }
          String label = name.getText().toString();
          // A blank name falls back to the caption text itself.
          if (label.trim().isEmpty()) {
            label = saved.text();
          }
          // Effectively final copy so the lambda below can capture it.
          String savedName = label;
          // Null for a new caption; the original id when editing.
          String id = original == null ? null : original.id();
          // The dialog closes before the save starts, so a save failure is reported only by the
          // toast.
          dialog.dismiss();
          updateLibrary(
              () -> store.saveCaption(id, savedName, saved),
              "字幕已保存到手机", "无法保存字幕");
        });
  }

  /**
   * Rejects text whose encoded length exceeds 1016 bytes with a message used as the field error:
   * 1016 is accepted, 1017 throws. Spinner positions are stored as they stand.
   */
  private static Caption readCaption(EditText words, Spinner color,
                                     Spinner speed, Spinner font) {
    Editable value = words.getText();
    if (AmbientCodec.subtitleByteLength(value)
        > AmbientCodec.MAX_SUBTITLE_BYTES) {
      throw new IllegalArgumentException("字幕编码超过 1016 字节");
    }
    return new Caption(value.toString(),
        color.getSelectedItemPosition(),
        speed.getSelectedItemPosition(),
        font.getSelectedItemPosition());
  }

  /**
   * The trimmed name must be non-empty; otherwise the field shows an error and the dialog stays
   * open.
   */
  private void rename(Material material) {
    LinearLayout form = column();
    form.setPadding(dp(20), dp(6), dp(20), 0);
    EditText name = editor("素材名称", material.name(), 80);
    name.setSelectAllOnFocus(true);
    add(form, name, 0);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("重命名素材")
        .setView(form)
        .setNegativeButton("取消", null)
        .setPositiveButton("保存", null)
        .show();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(view -> {
          String value = name.getText().toString().trim();
          if (value.isEmpty()) {
            name.setError("请输入素材名称");
            return;
          }
          dialog.dismiss();
          updateLibrary(() -> store.rename(material.id(), value),
              "名称已修改", "无法重命名素材");
        });
  }

  /**
   * The positive button uses the builder's listener, so the dialog closes before the delete is
   * queued.
   */
  private void confirmDelete(Material material) {
    new AlertDialog.Builder(this)
        .setTitle("删除这项本地素材？")
        .setMessage(material.name())
        .setNegativeButton("取消", null)
        .setPositiveButton("删除", (dialog, which) ->
            updateLibrary(() -> store.delete(material.id()),
                "素材已删除", "无法删除素材"))
        .show();
  }

  /**
   * Marks the screen busy, queues the change and a full reload on the worker, then applies the
   * result on the UI thread. Example: deleting A and then B quickly yields operations 1 and 2;
   * result 1 arrives with active 1 not equal to operation 2 and is dropped, and busy stays true
   * until result 2 is applied. The dropped change has still run against the store.
   */
  private void updateLibrary(Change change, String saved,
                             String failed) {
    // Only the most recent operation may update the screen.
    int active = ++operation;
    busy = true;
    render();
    worker.execute(() -> {
      String message = saved;
      if (change != null) {
        try {
          change.run();
        } catch (InvalidMedia invalid) {
          message = invalid.getMessage();
        } catch (IOException | RuntimeException unavailable) {
          message = failed;
        }
      }
      // The reload runs even after a failed change so the list reflects what the store actually
      // holds; a reload failure overrides any earlier message.
      List<Material> refreshed = null;
      try {
        refreshed = store.load();
      } catch (IOException | RuntimeException unavailable) {
        message = "无法读取氛围素材";
      }
      List<Material> visible = refreshed;
      String result = message;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()
            || active != operation) {
          return;
        }
        busy = false;
        // Keeps the previous materials when the reload failed, and only flags the failure.
        loadFailed = visible == null;
        if (visible != null) {
          materials = visible;
        }
        render();
        // result is null only for a request with no success text whose reload succeeded, such as
        // the initial load.
        if (result != null) {
          message(result);
        }
      });
    });
  }

  /**
   * A max of 0 or less means no length filter. The filter is set before setText, so an initial
   * value longer than max is cut: a 90-character name shows its first 80.
   */
  private EditText editor(String hint, String value, int max) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setSingleLine(true);
    field.setImeOptions(EditorInfo.IME_ACTION_DONE);
    field.setTextSize(16);
    if (max > 0) {
      field.setFilters(new InputFilter[] {
          new InputFilter.LengthFilter(max)});
    }
    field.setText(value);
    return field;
  }

  private Spinner spinner(String[] labels, int selected,
                          String description) {
    Spinner spinner = new Spinner(this);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(
        this, android.R.layout.simple_spinner_item, labels);
    adapter.setDropDownViewResource(
        android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setSelection(selected);
    spinner.setContentDescription(description);
    return spinner;
  }

  private LinearLayout setting(String label, Spinner spinner) {
    LinearLayout row = row();
    row.addView(text(label, 14, Brand.INK, true),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    row.addView(spinner, new LinearLayout.LayoutParams(
        0, dp(44), 2));
    return row;
  }

  /**
   * Buttons share the row equally, with a 6dp gap before each one after the first. The enabled
   * state is fixed when the button is built, so render must run again after busy changes.
   */
  private void addAction(LinearLayout row, String label,
                         boolean primary, Runnable action) {
    TextView button = button(label,
        primary ? Brand.WHITE : Brand.ACCENT,
        primary ? Brand.ACCENT : Brand.LAVENDER, action);
    button.setEnabled(!busy);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    if (row.getChildCount() > 0) {
      params.leftMargin = dp(6);
    }
    row.addView(button, params);
  }

  private LinearLayout column() {
    LinearLayout view = new LinearLayout(this);
    view.setOrientation(LinearLayout.VERTICAL);
    return view;
  }

  private LinearLayout row() {
    LinearLayout view = new LinearLayout(this);
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
  }

  private TextView text(String value, int size, int color,
                        boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    if (bold) {
      view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }
    return view;
  }

  private TextView button(String label, int color, int fill,
                          Runnable action) {
    TextView view = text(label, 13, color, true);
    // The disabled state comes first because the first matching state set wins; the empty set
    // matches every other state.
    view.setTextColor(new ColorStateList(
        new int[][] {new int[] {-android.R.attr.state_enabled},
            new int[0]},
        new int[] {Brand.MUTED, color}));
    view.setMinHeight(dp(46));
    view.setGravity(Gravity.CENTER);
    view.setPadding(dp(3), dp(3), dp(3), dp(3));
    view.setFocusable(true);
    // With a null mask, the ripple is bounded by the rounded shape.
    view.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x267C3AED),
        shape(fill, 12, fill), null));
    view.setOnClickListener(clicked -> action.run());
    return view;
  }

  private GradientDrawable shape(int fill, int radiusDp,
                                 int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(radiusDp));
    drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  private void add(LinearLayout parent, View child, int topDp) {
    add(parent, child, topDp, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Children fill the parent's width; the three-argument overload passes WRAP_CONTENT as the
   * height.
   */
  private void add(LinearLayout parent, View child,
                   int topDp, int height) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    params.topMargin = dp(topDp);
    parent.addView(child, params);
  }

  private void message(String value) {
    Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
  }

  /**
   * Converts dp to pixels and rounds, for example 16dp at density 2.75 gives 44px.
   */
  private int dp(float value) {
    return Math.round(value * getResources()
        .getDisplayMetrics().density);
  }
}
