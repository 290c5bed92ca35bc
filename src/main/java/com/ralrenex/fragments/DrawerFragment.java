/*
 * Builds the navigation drawer. It inflates the drawer layout and a projects header row, then
 * wires the settings, add-project, list-click and refresh listeners once the activity exists. It
 * shows either the signed-in user's avatar and name or a login prompt. The host pushes in a
 * project adapter through showProjects and a load state through showListState. canAddProject
 * combines the project count saved by the last showProjects call with the account type read in
 * updateUserInfo.
 */
package com.ralrenex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ralrenex.R;
import com.ralrenex.data.adapters.MenuExpandableAdapter;
import com.ralrenex.data.sync.NetworkUtilities;
import com.ralrenex.util.AppUtils;

public class DrawerFragment extends Fragment {
    /**
     * Starts false and is only set, never cleared, by updateUserInfo when an account exists.
     */
    boolean loggedIn = false;
	/**
	 * Personal project count from the last adapter given to showProjects; it stays 0 until then,
	 * so canAddProject treats the user as having no projects.
	 */
	private int projectCount;
	private ExpandableListView projectsList;
	private TextView messageView;
	private ProgressBar progressBar;
    private ImageView avatar;
    private TextView usernameView;
    private ImageButton settingsButton;
    private AQuery imageLoader;
    private SwipeRefreshLayout refreshLayout;
    private ViewGroup projectHeader;
    
    /**
     * Null when no account exists or no "user_account_type" value is stored; canAddProject then
     * applies the one-project limit.
     */
    String accountType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.navigation_drawer, container, false);
        // Inflated without a parent because it becomes a list header in onActivityCreated rather
        // than part of the drawer layout.
        projectHeader = (ViewGroup) inflater.inflate(R.layout.row_menu_project_header, null);
		projectsList = (ExpandableListView) v.findViewById(R.id.projects_list);
		messageView = (TextView) v.findViewById(R.id.msg);
		progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        avatar = (ImageView) v.findViewById(R.id.avatar);
        usernameView = (TextView) v.findViewById(R.id.username);
        settingsButton = (ImageButton) v.findViewById(R.id.settings_btn);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_layout);
        TextView title = (TextView) projectHeader.findViewById(R.id.title);
        title.setText(R.string.drawer_projects_owned);
        title.setTextColor(getResources().getColor(R.color.launch_blue));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        // AQuery needs the activity, so it is created here rather than in onCreateView.
        // updateUserInfo below uses it, so it must be created first.
        imageLoader = new AQuery(getActivity());
        settingsButton.setOnClickListener(new OpenPrefsListener(this));
        // On older Android releases a ListView header must be added before setAdapter, so
        // showProjects should not run before this point.
        projectsList.addHeaderView(projectHeader);
        projectHeader.findViewById(R.id.add_project).setOnClickListener(new AddProjectClickListener(this));
        projectsList.setOnGroupClickListener(new DrawerGroupClickListener(this));
        projectsList.setOnChildClickListener(new DrawerChildClickListener(this));
        refreshLayout.setOnRefreshListener(new DrawerRefreshListener(this));
        // Runs last because the avatar branch depends on imageLoader being set.
        updateUserInfo();
    }
	
    public void showProjects(MenuExpandableAdapter adapter){
		// The count is kept even when the list view is not yet created, so canAddProject stays
		// accurate before the drawer is shown.
		projectCount = adapter.personalProjectCount;
		if(projectsList != null){
			projectsList.setAdapter(adapter);
			// Every group is expanded, so all projects are visible without tapping a group.
			for(int i = 0; i < adapter.getGroupCount(); i++){
				projectsList.expandGroup(i);
			}
		}
    }
    
    private void updateUserInfo(){
        if(NetworkUtilities.getAccount(getActivity()) !=null ){
            loggedIn = true;
            avatar.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            usernameView.setVisibility(View.VISIBLE);
            String userIcon = NetworkUtilities.getUserData(getActivity(), "user_icon");
            String userName = NetworkUtilities.getUserData(getActivity(), "user_name");
            // With no stored icon the default avatar is used; otherwise the relative icon path is
            // made absolute and loaded with AQuery's memory and file caches on and the default
            // avatar as fallback.
            if(userIcon == null){
                avatar.setImageResource(R.drawable.ic_user_default);
            } else {
                imageLoader.id(avatar).image(AppUtils.toAbsoluteUrl(userIcon), true, true, 0, R.drawable.ic_user_default);
            }
            // Names of length 0 or 1 fall back to the account name; for example a stored name "A"
            // shows the account name instead.
            if(userName != null && userName.length() > 1){
                usernameView.setText(userName);
            } else {
                usernameView.setText(NetworkUtilities.getAccount(getActivity()).name);
            }
            accountType = NetworkUtilities.getUserData(getActivity(), "user_account_type");
        } else {
            // When signed out the avatar keeps whatever image the layout gives it, settings is
            // hidden, and the username text becomes a login link that starts adding an account.
            avatar.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.GONE);
            usernameView.setVisibility(View.VISIBLE);
            usernameView.setText(R.string.login);
            usernameView.setOnClickListener(new AddAccountClickListener(this));
        }
    }

    public boolean canAddProject(){
        // Example limits: a null or "solo" type allows a new project only at count 0, "team"
        // allows one while count is 0, 1 or 2 (false at 3), and "pro" always allows one. Any other
        // type string returns false.
        if((accountType == null && projectCount < 1) ||
            (accountType!=null && accountType.equals("solo") && projectCount < 1) ||
            (accountType!=null && accountType.equals("team") && projectCount < 3) ||
            (accountType!=null && accountType.equals("pro"))){
            return true;
        } else{
            return false;
        }
    }
    
    /**
     * Unknown state values match no case and leave the progress bar and message as they were.
     */
    public void showListState(int projectListState){
    	switch(projectListState){
    	case 670: // done
    		progressBar.setVisibility(View.GONE);
    		messageView.setVisibility(View.GONE);
    		break;
    	case 671: // loading
    		progressBar.setVisibility(View.VISIBLE);
    		messageView.setVisibility(View.GONE);
    		break;
    	case 672: // empty
    		progressBar.setVisibility(View.GONE);
    		messageView.setVisibility(View.VISIBLE);
    		messageView.setText(R.string.no_projects_yet);
    		break;
    	case 673: // no connection
    		progressBar.setVisibility(View.GONE);
    		messageView.setVisibility(View.VISIBLE);
    		messageView.setText(R.string.error_no_connection_tap);
    		// Only the no-connection state attaches a click listener; the later states do not
    		// remove it.
    		messageView.setOnClickListener(new DrawerMenuClickListener(this));
    		break;
    	case 674: // sync error
    		progressBar.setVisibility(View.GONE);
    		messageView.setVisibility(View.VISIBLE);
    		messageView.setText(R.string.error_sync);
    		break;

    	}
    }

    /**
     * Lets the host end the swipe-refresh spinner once a refresh started through
     * DrawerRefreshListener has finished.
     */
    public void stopRefreshing(){
        refreshLayout.setRefreshing(false);
    }
}
