/*
 * Loads all of a version's mockups from LaunchProvider once, in onCreate. For each mockup it
 * shows, it builds a fresh page view and animates it over the previous page. onTouch records where
 * a page part was touched as fractions of its size, and onClick tests that point against the
 * current mockup's hotspots. follow picks the target by server id and pushes the current index on
 * a history stack, so a back link can pop it. mockups and serverIds are parallel lists, so an
 * index into one is valid in the other.
 */
package com.ralrenex.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.ralrenex.IntentExtras;
import com.ralrenex.R;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.entities.Hotspot;
import com.ralrenex.data.entities.Mockup;
import com.ralrenex.mockup.MockupSectionProcessor;
import com.ralrenex.util.AppUtils;
import com.ralrenex.views.DeviceFrameLayout;
import com.ralrenex.views.MockupView;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Plays a version as a clickable prototype: starts on its first mockup in mockup_order, and a tap
 * on a hotspot shows the mockup the hotspot links to (linked_to holds that mockup's server id; 0
 * goes back to the mockup shown before) with the hotspot's transition. Takes the version id and,
 * optionally, the orientation (0 portrait, else landscape; the version's own when absent).
 */
public class PreviewActivity extends BaseAnalyticsActivity implements View.OnTouchListener, View.OnClickListener {

	/**
	 * Kept in mockup_order; current and history hold positions in this list.
	 */
	private final ArrayList<Mockup> mockups = new ArrayList<>();
	/**
	 * serverIds.get(i) is the server id of mockups.get(i); hotspot links are matched against it.
	 */
	private final ArrayList<Integer> serverIds = new ArrayList<>();
	/**
	 * Holds the hotspots of the mockup at current only; loadHotspots refills it on every page
	 * change.
	 */
	private final ArrayList<Hotspot> hotspots = new ArrayList<>();
	/**
	 * Used as a stack of mockup indices: a forward link pushes one and a link of 0 pops one.
	 */
	private final ArrayDeque<Integer> history = new ArrayDeque<>();
	private int current;
	private ViewGroup container;
	/**
	 * The page on screen. It is null only before the first showMockup, which therefore skips the
	 * animation.
	 */
	private View page;
	private AQuery imageLoader;
	// Last touch on a part, as fractions of its size, like the hotspot corners.
	private float touchX, touchY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		container = (ViewGroup) findViewById(R.id.preview_container);
		imageLoader = new AQuery(this);

		int versionId = getIntent().getIntExtra(IntentExtras.extraVersionIdKey, -1);
		int orientation = loadMockups(versionId, getIntent().getIntExtra(IntentExtras.KEY_ORIENTATION_MOCKUP, -1));
		// A version with no undeleted mockups, or no row matching the id, leaves the list empty,
		// and the activity closes before showMockup(0) could index it.
		if (mockups.isEmpty()) {
			finish();
			return;
		}
		// Any value other than 0, an unexpected one included, gives landscape.
		setRequestedOrientation(orientation == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		showMockup(0, null);
	}

	/**
	 * Reads the version's mockups with their device size, as MockupsContainerFragment does, and
	 * returns the orientation used: the given one, or the version's when it is -1.
	 */
	private int loadMockups(int versionId, int orientation) {
		Cursor c = getContentResolver().query(Uri.parse(LaunchProvider.CONTENT_URI + "/104"),
				new String[]{"mockup._id", "mockup.server_id", "mockup.name", "mockup.img_url",
						"mockup.header_height", "mockup.footer_height", "version.orientation",
						"version.device_safe_name", "device.width", "device.height",
						"version.custom_device_width", "version.custom_device_height"},
				"mockup.version_id=version._id AND version.device_safe_name=device.safe_name"
						+ " AND version._id=? AND mockup.deleted=0",
				new String[]{String.valueOf(versionId)}, "mockup_order ASC");
		while (c.moveToNext()) {
			// Taken from the first row only; later rows keep it, since every row carries the same
			// version columns.
			if (orientation == -1) {
				orientation = c.getInt(6);
			}
			// A version whose device name is "__custom__" takes its size from its own columns (10
			// and 11) instead of the joined device row (8 and 9).
			boolean custom = "__custom__".equals(c.getString(7));
			Mockup mockup = new Mockup(c.getInt(0), c.getString(2), c.getString(3), null, versionId,
					c.getInt(custom ? 10 : 8), c.getInt(custom ? 11 : 9), orientation,
					c.getFloat(4), c.getFloat(5));
			mockups.add(mockup);
			// Added in the same step as the mockup, which keeps the two lists aligned.
			serverIds.add(c.getInt(1));
		}
		c.close();
		return orientation;
	}

	private void loadHotspots(Mockup mockup) {
		// Cleared first, so hotspots of the previous page cannot match taps on the new one.
		hotspots.clear();
		Cursor c = getContentResolver().query(Uri.parse(LaunchProvider.CONTENT_URI + "/105"),
				new String[]{"_id", "top", "left", "bottom", "right", "linked_to", "transition", "part_of"},
				"mockup_id=? AND deleted=0", new String[]{String.valueOf(mockup.id)}, null);
		while (c.moveToNext()) {
			// Only a number is a link; an unlinked hotspot holds NULL (or the text "null" from a
			// download).
			Integer linkedTo = c.getType(5) == Cursor.FIELD_TYPE_INTEGER ? c.getInt(5) : null;
			hotspots.add(new Hotspot(c.getInt(0), mockup.id, c.getFloat(1), c.getFloat(2),
					c.getFloat(3), c.getFloat(4), linkedTo, c.getString(6), c.getString(7)));
		}
		c.close();
	}

	private void showMockup(int index, String transition) {
		Mockup mockup = mockups.get(index);
		// Each change builds a new view instead of reusing one, so the old page stays intact under
		// the incoming animation.
		View next = getLayoutInflater().inflate(R.layout.fragment_mockup, container, false);
		next.setBackgroundColor(Color.BLACK);
		((DeviceFrameLayout) next.findViewById(R.id.device_frame)).setContentSize(mockup.width, mockup.height);
		// As in MockupFragment: header and footer only when the mockup has them.
		if (mockup.headerHeight > 0) {
			loadPart((MockupView) next.findViewById(R.id.header), mockup, "header");
		}
		loadPart((MockupView) next.findViewById(R.id.slider), mockup, "slider");
		if (mockup.footerHeight > 0) {
			loadPart((MockupView) next.findViewById(R.id.footer), mockup, "footer");
		}
		// Added last, so it draws above the old page while it animates in.
		container.addView(next);
		if (page != null) {
			animateIn(next, transition, page);
		}
		// Replaced only after animateIn has been given the old page, which it must remove later.
		page = next;
		current = index;
		// Loaded after the switch, so onClick always tests against the page on screen.
		loadHotspots(mockup);
	}

	private void loadPart(MockupView part, Mockup mockup, String section) {
		// Every part loads the same image URL; MockupSectionProcessor is given the header and
		// footer heights and the section name.
		imageLoader.id(part.getImageView()).image(AppUtils.toAbsoluteUrl(mockup.imageUrl), true, true, 0, 0,
				new MockupSectionProcessor(mockup.headerHeight, mockup.footerHeight, section));
		// onClick compares this tag with hotspot.partOf, so it must equal the strings stored for
		// hotspots: header, slider or footer.
		part.setTag(section);
		// A view calls its touch listener before it handles the click, which is why onClick sees
		// an up-to-date touchX and touchY.
		part.setOnTouchListener(this);
		part.setOnClickListener(this);
	}

	/**
	 * The new page comes in over the old one, which is removed when the animation ends. slide_left
	 * moves the new page leftwards into view (from the right edge), slide_up upwards, and so on;
	 * any other value fades it in.
	 */
	private void animateIn(View next, String transition, View previous) {
		if ("slide_left".equals(transition)) {
			// Example: in a 1080 px wide container the page starts at x 1080 and slides to 0.
			next.setTranslationX(container.getWidth());
		} else if ("slide_right".equals(transition)) {
			next.setTranslationX(-container.getWidth());
		} else if ("slide_up".equals(transition)) {
			next.setTranslationY(container.getHeight());
		} else if ("slide_down".equals(transition)) {
			next.setTranslationY(-container.getHeight());
		} else if ("flip".equals(transition)) {
			// Starts edge-on to the viewer and turns to face it.
			next.setRotationY(-90);
		} else {
			next.setAlpha(0);
		}
		// Every property animates to its resting value, so the one offset above returns to normal
		// and the others stay where they are.
		next.animate().translationX(0).translationY(0).rotationY(0).alpha(1)
				.setListener(new PageRemover(container, previous));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Example: a touch at x 270 on a 1080 px wide part gives 0.25.
		touchX = event.getX() / v.getWidth();
		touchY = event.getY() / v.getHeight();
		// Not consumed: the part handles the tap as a click, and the slider can still scroll.
		return false;
	}

	@Override
	public void onClick(View v) {
		// The first matching hotspot wins; an overlapping hotspot later in the list is never
		// reached. The edges count as inside.
		for (Hotspot hotspot : hotspots) {
			if (v.getTag().equals(hotspot.partOf)
					&& touchX >= hotspot.left && touchX <= hotspot.right
					&& touchY >= hotspot.top && touchY <= hotspot.bottom) {
				follow(hotspot);
				return;
			}
		}
	}

	private void follow(Hotspot hotspot) {
		Integer target = hotspot.alternateMockupId;
		// An unlinked hotspot takes the tap without changing the page.
		if (target == null) {
			return;
		}
		if (target == 0) {
			// A back link with nothing in history, as on the first page, does nothing.
			if (!history.isEmpty()) {
				showMockup(history.pop(), hotspot.transition);
			}
		} else if (serverIds.contains(target)) {
			// Pushed before showMockup, which overwrites current.
			history.push(current);
			showMockup(serverIds.indexOf(target), hotspot.transition);
		}
	}

	/**
	 * Holds the old page so that it is removed only when the new page's animation ends, leaving it
	 * visible underneath during the transition.
	 */
	private static class PageRemover extends AnimatorListenerAdapter {
		final ViewGroup container;
		final View page;

		PageRemover(ViewGroup container, View page) {
			this.container = container;
			this.page = page;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			container.removeView(page);
		}
	}
}
