/*
 * Gives drawer activities a shared toolbar, drawer toggle and title setters. A subclass calls
 * setupDrawer after setContentView. The framework's onPostCreate and onConfigurationChanged then
 * keep the toggle's icon in step with the drawer. Every drawer call checks for a DrawerLayout
 * first, so one activity class serves both narrow and wide layouts.
 */
package com.ralrenex.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ralrenex.R;

/**
 * Base of activities with the project drawer: makes the layout's Toolbar the support action bar,
 * hooks the DrawerLayout to it and sets the titles. Wide (multipane) layouts may have no
 * DrawerLayout; the drawer calls then do nothing.
 */
public abstract class DrawerBaseActivity extends BaseAnalyticsActivity {

	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Needs the content view set, with a Toolbar main_toolbar in it.
	 */
	protected void setupDrawer(int drawerLayoutId) {
		toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);

		View drawer = findViewById(drawerLayoutId);
		// instanceof is also false for null, so an id that a wide layout lacks leaves drawerLayout
		// and drawerToggle null instead of failing on the cast.
		if (drawer instanceof DrawerLayout) {
			drawerLayout = (DrawerLayout) drawer;
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
					R.string.drawer_open, R.string.drawer_close);
			// Without this listener the toggle icon would not follow the drawer as it is dragged
			// open or shut.
			drawerLayout.addDrawerListener(drawerToggle);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			// Runs once onCreate has finished and any saved state is restored, so the icon matches
			// the drawer's restored open or closed state.
			drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/*
	 * hideDrawer() follows a tap in the drawer that opened a project or version: it slides the
	 * drawer away to reveal what was opened. showDrawer() follows an empty project list: it slides
	 * the drawer in, to show its empty, loading or offline message.
	 */
	public void hideDrawer() {
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	public void showDrawer() {
		if (drawerLayout != null) {
			drawerLayout.openDrawer(GravityCompat.START);
		}
	}

	/**
	 * A single title, as for a project; clears the subtitle a version left.
	 */
	public void setActionTitle(String title) {
		// Relies on setupDrawer having installed the toolbar as the support action bar.
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setSubtitle(null);
	}

	/**
	 * Used for versions; a null subtitle clears it, as in setActionTitle.
	 */
	public void setActionTitles(String title, String subtitle) {
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setSubtitle(subtitle);
	}

	public Toolbar getToolbar() {
		return toolbar;
	}
}
