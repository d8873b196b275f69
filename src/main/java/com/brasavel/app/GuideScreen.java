/*
 * Builds the bead-crafting guide entirely in code. It shows a heading, an optional practice card,
 * and then, for each topic, a heading followed by one tappable card per article. All content is
 * static in TOPICS, where each article carries its steps and a small pixel-art grid of digit
 * strings that BeadIllustration paints as rounded beads on a tinted square. Tapping a card opens
 * an AlertDialog listing the article's steps, and the detail field ensures that at most one such
 * dialog exists at a time. When onPractice is non-null it drives both the practice card's button
 * and an extra button in the first article's dialog.
 */
package com.brasavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Bead-pattern crafting guide with a practice card and article detail dialogs. */
public final class GuideScreen extends LinearLayout {
	/**
	 * INK_PRIMARY fills the button background and ripple, while INK_DARK and INK_SECONDARY are the
	 * title and body text colours passed to text().
	 */
	private static final int INK_PRIMARY = Brand.ACCENT;
	private static final int INK_SECONDARY = Brand.MUTED;
	private static final int INK_DARK = Brand.INK;

	/**
	 * Each digit is an index into BEAD_COLORS, so every character must be a digit from 0 to 5. Any
	 * other character would index outside the array when the view draws.
	 */
	private static final String[] FLOWER = {"0001000", "0012100", "0123210", "1235321", "0123210", "0012100", "0001000"};
	/**
	 * Index 0 is never painted, because onDraw skips zeros before reading this array.
	 */
	private static final int[] BEAD_COLORS = {Color.TRANSPARENT, 0xFF8F67CC, 0xFFF4A5BC, 0xFFFFC776, 0xFF65AE94, 0xFFFEF3DF};
	/**
	 * The first article of the first topic is matched by reference in openArticle to add the
	 * practice button. Reordering this array therefore changes which dialog offers it.
	 */
	private static final Topic[] TOPICS = {
		new Topic("新手入门", Brand.LAVENDER,
			new Article("从第一张小图开始", "用少量颜色熟悉图纸、色号和材料清单。",
				new String[] {"0011100", "0111110", "1121211", "1123211", "0111110", "0011100", "0001000"},
				new Step("选一张轮廓清楚的图", "用主体大、背景简单的图片做第一张图。在创作页先选 32 格、最多 8 色，生成后能更快看清每个区域。"),
				new Step("先看材料再动手", "在材料清单里看每种颜色要用多少颗。C 编号代表当前图纸的提取色，备豆时按手上的品牌色卡比色。"),
				new Step("从边缘或主轮廓开摆", "先定位四角和图案边界，再把同一色的大块区域摆出来。完成后数一数空缺位置。")),
			new Article("读懂灯板上的提示", "按当前色号找豆，再按亮起的格子摆放。",
				new String[] {"1111111", "1500051", "1044401", "1045401", "1044401", "1500051", "1111111"},
				new Step("先对照整图的方向", "传图并保存后，先在板端预览整张图。对照图案四角或不对称细节，确认灯板方向和手边图纸一致。"),
				new Step("一次只摆一个色号", "开始制作后看屏幕上的当前色号和用量，按亮起的格子摆豆。完成这一色，再转旋钮换色。"),
				new Step("歇一歇再继续", "暂停后可回头核对亮点是否都有对应豆子。板端色号进度提示的是当前颜色，放置数量需要自己确认。"))),
		new Topic("制作技巧", Brand.MINT,
			new Article("让主体更好辨认", "先比较图纸尺寸和色数，再修轮廓。",
				new String[] {"4444444", "4555554", "4511154", "4513254", "4511154", "4555554", "4444444"},
				new Step("减少不必要的背景", "选好图片后，拖动框选主体，保留容易辨认的形状。使用透明背景图时，空白区能更直接地保留。"),
				new Step("比较两种尺寸", "先试 32 或 52 格，再看是否需要更大的 72 或 104 格。细节增加时也要预留更多豆子和制作时间。"),
				new Step("在网格里修细节", "放大后检查断掉的轮廓、眼睛和孤立杂色。改过头可撤销，再看缩回整图后的效果。")),
			new Article("减少拿错相近颜色", "按色卡比对实物，把容易混淆的豆子分开放。",
				new String[] {"2220333", "2520353", "2220333", "0000000", "4440111", "4540151", "4440111"},
				new Step("先在同一光线下比色", "屏幕和灯板上的颜色会受亮度影响。把相近的实物豆子和色卡放在同一光线下，对照再选。"),
				new Step("按顺序分小格备豆", "用小碟或分格盒分开放置相近豆色，可贴上图纸色号。每次桌面上只拿当前要用的颜色。"),
				new Step("换色前做一次核对", "把屏幕色号、备豆标签和刚摆完的区域核对一遍，再换下一色。发现错误时用镊子轻轻取出重摆。"))),
		new Topic("安全与收纳", Brand.PINK,
			new Article("取下托盘再熨烫", "按豆材和工具说明操作，保护灯板和桌面。",
				new String[] {"0001000", "0012100", "0122210", "1111111", "1333331", "1333331", "1111111"},
				new Step("把作品移到耐热平面", "制作完成后将可拆托盘连同作品移到稳定的耐热工作面。避免熨斗直接接触灯板、屏幕或塑料外壳。"),
				new Step("按材料说明试烫", "按豆材、熨烫纸和熨斗的说明操作。先用废豆小样确认效果，再处理成品。儿童需由成人操作或看护。"),
				new Step("冷却后再取下作品", "热熨斗及作品放在安全位置。等材料按说明冷却后再取下，以免图案移位或烫手。")),
			new Article("把豆子和图纸一起收好", "保存作品、标记余料，方便下次接着做。",
				new String[] {"0000000", "0111110", "1111111", "1545451", "1545451", "1555551", "1111111"},
				new Step("先保存图纸", "给作品取个易找的名称并保存。如需在别处照着拼，可导出图纸和材料清单。"),
				new Step("分色归盒", "将余豆放回贴有色号的带盖盒子。无标签的相近色单独存放，之后用实物色卡确认。避免儿童或宠物误拿散豆。"),
				new Step("收好设备与工具", "等设备和工具冷却，清理托盘上的散豆。按设备说明关机、断开电源并在干燥平稳处收纳。")))
	};

	private final Activity activity;
	private final Runnable onPractice;
	/**
	 * Holds the currently shown article dialog, or null when none is open. openArticle checks it
	 * to refuse a second dialog, and the dismiss listener clears it.
	 */
	private AlertDialog detail;

	public GuideScreen(Activity activity, Runnable onPractice) {
		super(activity);
		this.activity = activity;
		this.onPractice = onPractice;
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Children are appended in order, so the visual order matches TOPICS and each topic's
		// articles array.
		addView(heading("拼豆教程", 30));
		add(this, text("从读图纸到做出第一块拼豆。", 15, INK_SECONDARY, false), 5);
		// Without a callback, the practice card is left out entirely, since its button would have
		// nothing to run.
		if (onPractice != null) {
			add(this, practiceCard(), 16);
		}
		for (Topic topic : TOPICS) {
			add(this, heading(topic.title, 20), 20);
			for (Article article : topic.articles) {
				add(this, articleCard(topic, article), 8);
			}
		}
	}

	private View practiceCard() {
		LinearLayout box = column();
		box.setPadding(dp(14), dp(14), dp(14), dp(14));
		box.setBackground(rounded(Brand.LAVENDER, 20, Brand.LAVENDER));
		LinearLayout row = row();
		LinearLayout copy = column();
		// A width of 0 with weight 1 lets the text column take all the space left over after the
		// 76dp illustration and its 10dp margin.
		row.addView(copy, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		copy.addView(text("用小样练一遍", 20, INK_DARK, true));
		add(copy, text("试着换颜色、改一格，再看看材料清单。", 14, INK_SECONDARY, false), 4);
		LayoutParams art = new LayoutParams(dp(76), dp(76));
		art.leftMargin = dp(10);
		row.addView(new BeadIllustration(activity, FLOWER, Color.WHITE), art);
		box.addView(row);
		add(box, button("打开练习图纸", onPractice), 12);
		return box;
	}

	private View articleCard(Topic topic, Article article) {
		LinearLayout card = row();
		card.setPadding(dp(11), dp(11), dp(11), dp(11));
		card.setMinimumHeight(dp(80));
		card.setBackground(ripple(Color.WHITE, 17, Brand.BORDER));
		card.setFocusable(true);
		// The lambda captures this card's topic and article, so each card opens its own content.
		card.setOnClickListener(view -> openArticle(topic, article));
		card.addView(new BeadIllustration(activity, article.art, topic.tint), new LayoutParams(dp(56), dp(56)));
		LinearLayout copy = column();
		LayoutParams copyParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		copyParams.leftMargin = dp(12);
		copyParams.rightMargin = dp(6);
		card.addView(copy, copyParams);
		copy.addView(text(article.title, 16, INK_DARK, true));
		add(copy, text(article.summary, 13, INK_SECONDARY, false), 3);
		TextView arrow = text("›", 24, Brand.ACCENT, false);
		// The arrow is purely decorative, so screen readers skip it and read only the title and
		// summary.
		arrow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		card.addView(arrow, new LayoutParams(dp(14), LayoutParams.WRAP_CONTENT));
		return card;
	}

	private void openArticle(Topic topic, Article article) {
		// Returns early in two cases. The first is when the activity is finishing or destroyed,
		// because showing a dialog on a dead window would fail. The second is when a dialog is
		// already open, so a quick double tap opens only one.
		if (activity.isFinishing() || activity.isDestroyed() || detail != null) {
			return;
		}
		LinearLayout body = column();
		body.setPadding(dp(22), dp(8), dp(22), dp(12));
		LinearLayout summary = row();
		summary.addView(new BeadIllustration(activity, article.art, topic.tint), new LayoutParams(dp(62), dp(62)));
		LayoutParams summaryText = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		summaryText.leftMargin = dp(11);
		summary.addView(text(article.summary, 15, INK_SECONDARY, false), summaryText);
		body.addView(summary);

		for (Step step : article.steps) {
			add(body, heading(step.title, 17), 16);
			add(body, text(step.body, 15, INK_SECONDARY, false), 5);
		}
		// Wrapping the body in a ScrollView lets long step lists scroll inside the dialog instead
		// of being cut off.
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(body);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(article.title)
				.setView(scroll)
				.setPositiveButton("完成", null);
		// Reference equality picks exactly the "从第一张小图开始" article instance, not any article with
		// equal text.
		if (onPractice != null && article == TOPICS[0].articles[0]) {
			builder.setNeutralButton("打开练习图纸", (dialog, which) -> onPractice.run());
		}
		detail = builder.create();
		// Clearing detail on dismiss is what lets the next tap open a dialog again. Buttons, back
		// presses and the detach path all dismiss through this listener.
		detail.setOnDismissListener(dialog -> detail = null);
		detail.show();
	}

	/**
	 * Dismissing here prevents the dialog from outliving the view, for example when the screen is
	 * replaced. The dismiss listener then resets detail to null.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (detail != null) {
			detail.dismiss();
		}
		super.onDetachedFromWindow();
	}

	private LinearLayout column() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(VERTICAL);
		return layout;
	}

	private LinearLayout row() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		return layout;
	}

	private TextView heading(String value, float sp) {
		TextView view = text(value, sp, INK_DARK, true);
		// setAccessibilityHeading only exists from API 28, so older devices get plain bold text
		// without the heading role.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			view.setAccessibilityHeading(true);
		}
		return view;
	}

	private TextView text(String value, float sp, int color, boolean strong) {
		TextView view = new TextView(activity);
		view.setText(value);
		view.setTextSize(sp);
		view.setTextColor(color);
		view.setIncludeFontPadding(false);
		// Adds dp(3) of extra space between lines, with the multiplier left at 1.
		view.setLineSpacing(dp(3), 1);
		if (strong) {
			view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		}
		return view;
	}

	private TextView button(String value, Runnable action) {
		TextView view = text(value, 14, Color.WHITE, true);
		view.setGravity(Gravity.CENTER);
		view.setMinimumHeight(dp(46));
		view.setPadding(dp(8), dp(8), dp(8), dp(8));
		view.setBackground(ripple(INK_PRIMARY, 13, INK_PRIMARY));
		view.setFocusable(true);
		// The action is run on every click and must be non-null. practiceCard only builds this
		// button when onPractice exists.
		view.setOnClickListener(item -> action.run());
		return view;
	}

	/**
	 * Every child added this way spans the parent's width, and topDp sets the vertical gap above
	 * it.
	 */
	private void add(LinearLayout parent, View view, int topDp) {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = dp(topDp);
		parent.addView(view, params);
	}

	private GradientDrawable rounded(int color, float radius, int stroke) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(dp(radius));
		drawable.setStroke(dp(1), stroke);
		return drawable;
	}

	/**
	 * The white rounded mask clips the translucent ripple to the same rounded corners as the
	 * visible background.
	 */
	private RippleDrawable ripple(int color, int radius, int stroke) {
		return new RippleDrawable(ColorStateList.valueOf(0x266342A2), rounded(color, radius, stroke), rounded(Color.WHITE, radius, Color.WHITE));
	}

	/**
	 * Converts density-independent units to whole pixels by rounding. For example, at density
	 * 2.75, dp(14) is round(38.5), which is 39 px.
	 */
	private int dp(float value) {
		return Math.round(getResources().getDisplayMetrics().density * value);
	}

	/**
	 * Paints a bead grid centred in a rounded square of the surface colour. It is hidden from
	 * accessibility because the surrounding text carries the meaning.
	 */
	private static final class BeadIllustration extends View {
		private final String[] art;
		private final int surface;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		BeadIllustration(Context context, String[] art, int surface) {
			super(context);
			this.art = art;
			this.surface = surface;
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float width = getWidth();
			float height = getHeight();
			// Using the smaller side keeps the art square and inside the view even when width and
			// height differ.
			float frameSize = Math.min(width, height);
			paint.setColor(surface);
			canvas.drawRoundRect(0, 0, width, height, frameSize * .19f, frameSize * .19f, paint);
			// The art occupies 72% of the square, and each cell's size is based on the row count.
			// Each row string therefore needs as many characters as there are rows to stay inside
			// the square. For a 56dp view at density 2 (112 px), this gives art 80.64, cell 11.52,
			// gap 1.728, bead 9.792 and left offset 15.68.
			float art = frameSize * .72f;
			float cell = art / this.art.length;
			float gap = cell * .15f;
			float left = (width - art) / 2f;
			float top = (height - art) / 2f;
			for (int row = 0; row < this.art.length; row++) {
				for (int col = 0; col < this.art[row].length(); col++) {
					// Each digit indexes BEAD_COLORS; 0 leaves the cell empty.
					int colorNumber = this.art[row].charAt(col) - '0';
					// A zero leaves a blank cell, so the surface colour shows through.
					if (colorNumber == 0) {
						continue;
					}
					float x = left + col * cell + gap / 2f;
					float y = top + row * cell + gap / 2f;
					float size = cell - gap;
					paint.setColor(BEAD_COLORS[colorNumber]);
					canvas.drawRoundRect(x, y, x + size, y + size, size * .24f, size * .24f, paint);
					// A faint, dark, translucent dot in each bead's centre suggests the bead's
					// hole.
					paint.setColor(0x30634273);
					canvas.drawCircle(x + size / 2f, y + size / 2f, size * .16f, paint);
				}
			}
		}
	}

	private static final class Step {
		final String title;
		final String body;
		Step(String title, String body) { this.title = title; this.body = body; }
	}

	private static final class Article {
		final String title;
		final String summary;
		final String[] art;
		final Step[] steps;
		/**
		 * Steps are passed as varargs, so each article in TOPICS lists its steps inline and the
		 * dialog shows them in that order.
		 */
		Article(String title, String summary, String[] art, Step... steps) {
			this.title = title;
			this.summary = summary;
			this.art = art;
			this.steps = steps;
		}
	}

	private static final class Topic {
		final String title;
		final int tint;
		final Article[] articles;
		Topic(String title, int tint, Article... articles) { this.title = title; this.tint = tint; this.articles = articles; }
	}
}
