/*
 * Builds a catalog screen with a search box, category chips, a status line and a two-column grid
 * of case cards, and keeps it in step with pages fetched from the repository. Pages load one at a
 * time on a single background thread. Each result is merged on the main thread into an
 * insertion-ordered map keyed by id, then filtered in memory by category and search text. The grid
 * shows the filtered list twelve cards at a time and asks for another remote page only once the
 * local list is used up. Card and dialog images load on a small bounded pool; requests are shared
 * per size-and-URL key and results kept in a byte-budgeted LRU cache. All view state is touched
 * only on the main thread, and close() stops both executors and turns callbacks that are already
 * queued into no-ops.
 */
package com.brasavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Owns both executors and the image cache, so close() must be called once the screen is no longer
 * shown.
 */
final class CatalogScreen {
  private static final int PEACH = 0xFFF9E7DF;
  /**
   * One tint is picked per card from the id's hash, so a case keeps the same background across
   * re-renders.
   */
  private static final int[] THUMB_TINTS = {Brand.LAVENDER, Brand.MINT, PEACH};
  /**
   * Both sizes are passed to the repository and are also part of the image cache key, so a
   * thumbnail and a preview of the same URL are cached separately.
   */
  private static final int PREVIEW_SIZE = 720;
  private static final int THUMB_SIZE = 256;
  /**
   * Display pages are separate from API pages; 25 filtered cases give display pages 0, 1 and 2,
   * with 1 card on the last.
   */
  private static final int DISPLAY_PAGE_SIZE = 12;

  private final Activity activity;
  private final CatalogRepository repository;
  private final Consumer<CatalogRepository.Case> useOriginal;
  private final Runnable openPractice;
  /**
   * A single thread serializes fetches; together with the loading flag, at most one page request
   * is in flight.
   */
  private final ExecutorService pages = Executors.newSingleThreadExecutor();
  /**
   * Three fixed workers with a 48-slot queue; once the queue is full, execute throws
   * RejectedExecutionException, which loadImage turns into the missing-image text.
   */
  private final ThreadPoolExecutor images = new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS,
      new ArrayBlockingQueue<>(48));
  /**
   * Keyed by id, so a case returned on two pages is stored once and keeps the position of its
   * first appearance.
   */
  private final Map<String, CatalogRepository.Case> items = new LinkedHashMap<>();
  // Slots waiting for the same image key share one download.
  private final Map<String, List<ImageSlot>> pendingImages = new LinkedHashMap<>();
  /**
   * The budget is in bytes because sizeOf reports each bitmap's allocation size, so about 8 MiB of
   * pixels stay cached regardless of entry count.
   */
  private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
  };

  private LinearLayout categories;
  private LinearLayout results;
  private TextView status;
  private Button refresh;
  private AlertDialog detail;
  /**
   * Null means the all-categories chip is selected.
   */
  private String category;
  private String query = "";
  /**
   * Set on the first render so rebuilding the screen does not fetch page 1 again.
   */
  private boolean started;
  private boolean loading;
  private boolean failed;
  private boolean closed;
  private boolean usingCache;
  private int nextApiPage = 1;
  /**
   * Negative means the repository reported no total; otherwise at least the number of cases held.
   */
  private int total;
  private boolean hasMore = true;
  /**
   * Zero-based index into the filtered list in steps of DISPLAY_PAGE_SIZE, clamped in
   * renderResults.
   */
  private int visiblePage;

  CatalogScreen(
      Activity activity,
      CatalogRepository repository,
      Consumer<CatalogRepository.Case> useOriginal,
      Runnable openPractice) {
    this.activity = activity;
    this.repository = repository;
    this.useOriginal = useOriginal;
    this.openPractice = openPractice;
  }

  /**
   * Creates a new view tree on every call and rebinds categories, results, status and refresh to
   * it, so earlier trees stop receiving updates while loaded data and selection carry over.
   */
  View render() {
    LinearLayout root = column();
    root.setFocusableInTouchMode(true);
    root.addView(heading("图纸库", 28));
    add(root, label("找一张喜欢的图纸，框选图案后重新配色。", 15, Brand.MUTED, false), 5);

    EditText search = new EditText(activity);
    search.setSingleLine(true);
    search.setHint("搜索已加载案例");
    search.setFilters(new InputFilter[] { new InputFilter.LengthFilter(120) });
    // The text is restored before the watcher is attached, so restoring it neither resets
    // visiblePage nor schedules a refresh.
    search.setText(query);
    search.setTextSize(15);
    search.setTextColor(Brand.INK);
    search.setHintTextColor(Brand.MUTED);
    search.setPadding(dp(13), dp(9), dp(13), dp(9));
    search.setMinHeight(dp(48));
    search.setBackground(shape(Brand.WHITE, Brand.BORDER, 13));
    search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
    // Filtering already follows every keystroke, so the search action only hides the keyboard and
    // drops focus.
    search.setOnEditorActionListener((view, action, event) -> {
      if (action != EditorInfo.IME_ACTION_SEARCH) return false;
      InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
      if (keyboard != null) keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
      search.clearFocus();
      return true;
    });
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      @Override public void afterTextChanged(Editable value) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        // query changes at once, so any render before the debounce fires, such as a finished page
        // load, already uses the new text.
        query = value.toString();
        // A new term changes the filtered list, so paging restarts at the first display page.
        visiblePage = 0;
        // Debounce re-rendering while typing.
        main.removeCallbacks(searchRefresh);
        main.postDelayed(searchRefresh, 140);
      }
    });
    add(root, search, 16);

    HorizontalScrollView categoryScroll = new HorizontalScrollView(activity);
    categoryScroll.setHorizontalScrollBarEnabled(false);
    categories = row();
    categoryScroll.addView(categories, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    add(root, categoryScroll, 8);

    status = label("", 13, Brand.MUTED, false);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    LinearLayout statusRow = row();
    statusRow.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Reloads page 1, which on success replaces all held cases rather than adding to them.
    refresh = button("刷新", Brand.LAVENDER, Brand.ACCENT, () -> loadPage(1, false));
    statusRow.addView(refresh);
    add(root, statusRow, 9);
    results = column();
    add(root, results, 4);

    renderCategories();
    if (!started) {
      started = true;
      loadPage(1, false);
    } else {
      renderResults();
    }
    return root;
  }

  /**
   * closed is set first so main-thread posts from running workers return early;
   * removeCallbacksAndMessages drops the pending search refresh and any queued page or image
   * results.
   */
  void close() {
    closed = true;
    main.removeCallbacksAndMessages(null);
    if (detail != null) detail.dismiss();
    pages.shutdownNow();
    images.shutdownNow();
    imageCache.evictAll();
    pendingImages.clear();
  }

  /**
   * Ignored while a load is running, so repeated taps never start parallel fetches. previousPage
   * records the display page at request time, so the result only moves the view if the user did
   * not page meanwhile. The immediate render shows the spinner and disables refresh.
   */
  private void loadPage(int pageNumber, boolean moveToNewResults) {
    if (closed || loading) return;
    loading = true;
    failed = false;
    int previousPage = visiblePage;
    renderResults();
    pages.execute(() -> {
      try {
        CatalogRepository.Page page = repository.loadPage(pageNumber);
        main.post(() -> {
          if (closed) return;
          loading = false;
          // Held cases are cleared only when page 1 succeeds, so a failed reload keeps the old
          // list on screen.
          if (pageNumber == 1) {
            items.clear();
            usingCache = false;
            visiblePage = 0;
          }
          for (CatalogRepository.Case item : page.items) items.put(item.id, item);
          // Example: a reported total of 30 with 36 cases held gives 36; any negative report is
          // stored as -1, shown as a count without a total.
          total = page.total < 0 ? -1 : Math.max(page.total, items.size());
          hasMore = page.hasMore;
          // Taken from the page number in the response, not the one requested.
          nextApiPage = page.page + 1;
          // Stays set across later pages and is reset only by a successful page-1 load.
          usingCache |= page.fromCache;
          // Advance to the newly loaded results if the user stayed on the same page.
          if (moveToNewResults && visiblePage == previousPage
              && filter().size() > (visiblePage + 1) * DISPLAY_PAGE_SIZE) visiblePage++;
          // Chips are rebuilt because the new page may bring categories not seen before.
          renderCategories();
          renderResults();
          if (moveToNewResults) scrollToResults();
        });
      } catch (IOException | RuntimeException exception) {
        // The failure keeps all held cases and only sets failed, which renderResults shows as a
        // retry state.
        main.post(() -> {
          if (closed) return;
          loading = false;
          failed = true;
          renderResults();
        });
      }
    });
  }

  /**
   * Produces one chip per distinct category in first-seen order, after an all-categories chip
   * whose value is null; it hides the row while nothing is loaded.
   */
  private void renderCategories() {
    categories.removeAllViews();
    if (items.isEmpty()) {
      categories.setVisibility(View.GONE);
      return;
    }
    categories.setVisibility(View.VISIBLE);
    addCategory("全部分类", null);
    Set<String> names = new LinkedHashSet<>();
    for (CatalogRepository.Case item : items.values()) names.add(item.category);
    for (String name : names) addCategory(name, name);
  }

  private void addCategory(String name, String value) {
    // Objects.equals lets the null value of the all-categories chip match a null selection.
    boolean selected = Objects.equals(category, value);
    Button button = button(name, selected ? Brand.ACCENT : Brand.WHITE, selected ? Brand.WHITE : Brand.MUTED, () -> {
      category = value;
      visiblePage = 0;
      renderCategories();
      renderResults();
    });
    button.setSelected(selected);
    button.setSingleLine();
    button.setMaxWidth(dp(160));
    button.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    params.rightMargin = dp(6);
    categories.addView(button, params);
  }

  /**
   * Matching is case-insensitive under Locale.ROOT; a trimmed term must occur in the title or the
   * category, and an empty term lets every case in the selected category through.
   */
  private List<CatalogRepository.Case> filter() {
    String term = query.trim().toLowerCase(Locale.ROOT);
    List<CatalogRepository.Case> filtered = new ArrayList<>();
    for (CatalogRepository.Case item : items.values()) {
      if (category != null && !category.equals(item.category)) continue;
      if (!term.isEmpty() && !item.title.toLowerCase(Locale.ROOT).contains(term)
          && !item.category.toLowerCase(Locale.ROOT).contains(term)) continue;
      filtered.add(item);
    }
    return filtered;
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final Runnable searchRefresh = this::renderResults;

  /**
   * Rebuilds the whole results area from scratch and is safe to call before render() has created
   * the views.
   */
  private void renderResults() {
    if (closed || results == null) return;
    results.removeAllViews();
    List<CatalogRepository.Case> filtered = filter();
    // With nothing loaded the empty states supply their own buttons, so the header refresh is
    // hidden.
    refresh.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    refresh.setEnabled(!loading);
    if (items.isEmpty()) {
      if (loading) {
        status.setText("");
        showLoading("正在加载在线案例…");
      } else if (failed) {
        status.setText("暂时无法加载在线案例");
        add(results, label("检查网络后重试，也可以先用内置图纸练习。", 14, Brand.MUTED, false), 5);
        add(results, button("重试", Brand.ACCENT, Brand.WHITE, () -> loadPage(1, false)), 8);
      } else {
        status.setText("在线图纸库暂无图纸");
        add(results, button("刷新", Brand.LAVENDER, Brand.ACCENT, () -> loadPage(1, false)), 8);
      }
      // The offline practice entry is offered in every empty state except while the first load is
      // running.
      if (!loading) add(results, button("打开离线练习图纸", Brand.LAVENDER, Brand.ACCENT, openPractice), 8);
      return;
    }
    String scope = "已加载 " + items.size() + (total < 0 ? " 张" : " / " + total + " 张");
    if (category != null || !query.trim().isEmpty()) scope += " · 匹配 " + filtered.size() + " 张";
    if (usingCache) scope += "\n当前包含本地缓存案例";
    status.setText(scope);
    // Integer division clamps visiblePage after the filter shrinks: 25 matches give max page 2,
    // and 0 matches give (−1)/12 = 0, so start and end are both 0.
    int maxDisplayPage = Math.max(0, (filtered.size() - 1) / DISPLAY_PAGE_SIZE);
    visiblePage = Math.min(visiblePage, maxDisplayPage);
    int start = visiblePage * DISPLAY_PAGE_SIZE;
    int end = Math.min(start + DISPLAY_PAGE_SIZE, filtered.size());
    // True only when nothing matches, because after clamping start is always below a non-empty
    // list's size.
    if (start == end) {
      add(results, label("已加载的案例中没有匹配结果。", 15, Brand.MUTED, false), 14);
    }
    for (int index = start; index < end; index += 2) {
      LinearLayout pair = row();
      addColumn(pair, caseCard(filtered.get(index)));
      // An odd last card is paired with an empty view so it keeps half the width instead of
      // stretching.
      addColumn(pair, index + 1 < end ? caseCard(filtered.get(index + 1)) : new View(activity));
      add(results, pair, 9);
    }
    if (loading) {
      showLoading("正在加载更多案例…");
    } else if (failed) {
      add(results, label("在线案例暂时无法更新。", 14, Brand.MUTED, false), 9);
    }
    LinearLayout controls = row();
    if (visiblePage > 0) addColumn(controls, button("上一页", Brand.LAVENDER, Brand.ACCENT, () -> changePage(-1)));
    // Pages within the local list come first; only when the end of the filtered list is shown is a
    // remote load offered, with moveToNewResults so the view advances to the new cases.
    if (end < filtered.size()) addColumn(controls, button("下一页", Brand.LAVENDER, Brand.ACCENT, () -> changePage(1)));
    else if (hasMore && !loading) addColumn(controls,
        button(failed ? "重试加载更多" : "加载更多案例", Brand.ACCENT, Brand.WHITE, () -> loadPage(nextApiPage, true)));
    if (controls.getChildCount() > 0) add(results, controls, 10);
  }

  private void showLoading(String message) {
    LinearLayout loadingRow = row();
    loadingRow.setGravity(Gravity.CENTER_VERTICAL);
    loadingRow.addView(new ProgressBar(activity), new LinearLayout.LayoutParams(dp(22), dp(22)));
    TextView text = label(message, 14, Brand.MUTED, false);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.leftMargin = dp(8);
    loadingRow.addView(text, params);
    add(results, loadingRow, 10);
  }

  /**
   * No bounds check is needed here, because renderResults clamps visiblePage to the filtered list.
   */
  private void changePage(int delta) {
    visiblePage += delta;
    renderResults();
    scrollToResults();
  }

  /**
   * Posted so it runs after layout gives status its size; asking for the status rectangle scrolls
   * an enclosing scroll view to the top of the results.
   */
  private void scrollToResults() {
    final View anchor = status;
    anchor.post(() -> anchor.requestRectangleOnScreen(
        new Rect(0, 0, anchor.getWidth(), anchor.getHeight())));
  }

  private View caseCard(CatalogRepository.Case item) {
    LinearLayout card = column();
    card.setPadding(dp(8), dp(8), dp(8), dp(8));
    card.setBackground(shape(Brand.WHITE, Brand.BORDER, 16));
    // floorMod keeps the index between 0 and 2 even for negative hash codes.
    int tint = THUMB_TINTS[Math.floorMod(item.id.hashCode(), THUMB_TINTS.length)];
    showImage(card, item, true, tint, 122, "暂无缩略图");
    TextView tag = label(item.category, 12, Brand.ACCENT, true);
    tag.setSingleLine();
    tag.setEllipsize(TextUtils.TruncateAt.END);
    add(card, tag, 8);
    TextView title = label(item.title, 16, Brand.INK, true);
    title.setMaxLines(2);
    title.setMinLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    add(card, title, 3);
    Button open = button("查看图纸", Brand.LAVENDER, Brand.ACCENT, () -> openDetail(item));
    open.setContentDescription("查看图纸：" + item.title);
    add(card, open, 5);
    return card;
  }

  /**
   * The dialog previews the full image at preview size when imageUrl is set, and otherwise the
   * thumbnail; only then does it offer the region-picking action. detail is kept so close() can
   * dismiss it, and is cleared on dismiss.
   */
  private void openDetail(CatalogRepository.Case item) {
    ScrollView scroll = new ScrollView(activity);
    LinearLayout content = column();
    content.setPadding(dp(20), dp(10), dp(20), dp(12));
    scroll.addView(content);
    boolean hasOriginal = !item.imageUrl.isEmpty();
    showImage(content, item, !hasOriginal, Brand.LAVENDER, 224,
        hasOriginal ? "原图暂时无法预览" : "暂无缩略图");
    add(content, label(item.category + " · BeadFun 网页案例库", 13, Brand.ACCENT, true), 10);
    if (!item.description.trim().isEmpty()) add(content, label(item.description, 15, Brand.INK, false), 6);
    add(content, label(hasOriginal ? "选好图案区域后，App 会重新生成可编辑的格子和色号。"
        : "这个案例没有提供可用于生成的原图。", 14, Brand.MUTED, false), 12);
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
        .setTitle(item.title).setView(scroll)
        .setNegativeButton("返回", null);
    if (hasOriginal) dialog.setPositiveButton("选取图案区域", (ignored, value) -> useOriginal.accept(item));
    detail = dialog.create();
    detail.setOnDismissListener(ignored -> detail = null);
    detail.show();
  }

  /**
   * Pairs an image view with its placeholder; display(null) replaces the loading text with the
   * missing message and leaves the placeholder showing.
   */
  private static final class ImageSlot {
    final ImageView image;
    final TextView placeholder;
    final String missing;
    ImageSlot(ImageView image, TextView placeholder, String missing) {
      this.image = image;
      this.placeholder = placeholder;
      this.missing = missing;
    }
    void display(Bitmap bitmap) {
      if (bitmap == null) {
        placeholder.setText(missing);
      } else {
        image.setImageBitmap(bitmap);
        placeholder.setVisibility(View.GONE);
      }
    }
  }

  private void showImage(LinearLayout parent, CatalogRepository.Case item, boolean thumbnail, int tint,
      int height, String missing) {
    FrameLayout frame = new FrameLayout(activity);
    frame.setBackground(shape(tint, tint, 10));
    frame.setClipToOutline(true);
    ImageView image = new ImageView(activity);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    TextView placeholder = label("正在加载图纸", 12, Brand.MUTED, true);
    placeholder.setGravity(Gravity.CENTER);
    placeholder.setPadding(dp(5), 0, dp(5), 0);
    frame.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    parent.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(height)));

    final ImageSlot slot = new ImageSlot(image, placeholder, missing);
    // A thumbnail request falls back to imageUrl when no thumbnail URL is set; if both are empty
    // the missing text shows without any request.
    String url = thumbnail && !item.thumbnailUrl.isEmpty() ? item.thumbnailUrl : item.imageUrl;
    if (url.isEmpty()) {
      slot.display(null);
      return;
    }
    loadImage(item, thumbnail, url, slot);
  }

  /**
   * Runs on the main thread, as do the posted completions, so pendingImages needs no locking. A
   * request either hits the cache, joins a download already pending for the same key, or starts a
   * new one.
   */
  private void loadImage(final CatalogRepository.Case item, final boolean thumbnail, final String url,
      final ImageSlot slot) {
    final int size = thumbnail ? THUMB_SIZE : PREVIEW_SIZE;
    final String key = size + ":" + url;
    Bitmap cached = imageCache.get(key);
    if (cached != null) {
      slot.display(cached);
      return;
    }
    List<ImageSlot> slots = pendingImages.get(key);
    if (slots != null) {
      slots.add(slot);
      return;
    }
    List<ImageSlot> newSlots = new ArrayList<>();
    newSlots.add(slot);
    pendingImages.put(key, newSlots);
    try {
      images.execute(() -> {
        Bitmap result = null;
        try {
          // Failures are swallowed into a null result, so every waiting slot shows its missing
          // text and nothing is cached, letting a later render try again.
          result = repository.loadImage(item, thumbnail, size);
        } catch (IOException | RuntimeException ignored) {
        }
        final Bitmap finalResult = result;
        main.post(() -> {
          if (closed) return;
          // The key is removed before slots are filled, so later requests go through the cache or
          // start a fresh download.
          List<ImageSlot> waiting = pendingImages.remove(key);
          if (finalResult != null) imageCache.put(key, finalResult);
          for (ImageSlot target : waiting) target.display(finalResult);
        });
      });
    } catch (RejectedExecutionException ignored) {
      // Queue full or executor shut down: show the fallback text.
      pendingImages.remove(key);
      slot.display(null);
    }
  }

  private LinearLayout column() {
    LinearLayout view = new LinearLayout(activity);
    view.setOrientation(LinearLayout.VERTICAL);
    return view;
  }

  private LinearLayout row() {
    return new LinearLayout(activity);
  }

  private TextView label(String value, int size, int color, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return view;
  }

  private TextView heading(String value, int size) {
    TextView view = label(value, size, Brand.INK, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
    return view;
  }

  /**
   * The ripple uses a white rounded mask of the same radius so the touch feedback stays inside the
   * corners; removing the state list animator drops the default press elevation.
   */
  private Button button(String value, int fill, int text, Runnable action) {
    Button view = new Button(activity);
    view.setAllCaps(false);
    view.setText(value);
    view.setTextColor(text);
    view.setTextSize(14);
    view.setMinHeight(dp(48));
    view.setMinWidth(dp(48));
    view.setMinimumHeight(dp(48));
    view.setMinimumWidth(dp(48));
    view.setPadding(dp(10), dp(5), dp(10), dp(5));
    view.setStateListAnimator(null);
    view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x306342A2),
        shape(fill, fill, 12), shape(Brand.WHITE, Brand.WHITE, 12)));
    view.setOnClickListener(ignored -> action.run());
    return view;
  }

  /**
   * A stroke is added only when it differs from the fill, so passing the same color twice gives a
   * flat shape without a border.
   */
  private GradientDrawable shape(int fill, int stroke, int radius) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(fill);
    shape.setCornerRadius(dp(radius));
    if (fill != stroke) shape.setStroke(dp(1), stroke);
    return shape;
  }

  /**
   * Children span the parent width and size to their content.
   */
  private void add(LinearLayout parent, View child, int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(top);
    parent.addView(child, params);
  }

  /**
   * Zero width with weight 1 splits the row equally, and every child after the first gets a 9dp
   * gap on its left.
   */
  private void addColumn(LinearLayout row, View view) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    if (row.getChildCount() > 0) params.leftMargin = dp(9);
    row.addView(view, params);
  }

  /**
   * Rounds to the nearest pixel; at density 2.75, 13dp gives 35.75 and becomes 36.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}
