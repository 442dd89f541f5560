/*
 * Builds dialogs for RainTVActivity: an error notice whose only button finishes the activity, and
 * a full-screen schedule. The schedule is an expandable list with one group per day and one row
 * per program. When Sched reports that the schedule is not ready, a loading dialog from Sched is
 * returned instead. Otherwise the grouped data and the current record come from the WebUtil
 * singleton, and the title is highlighted and the window stretched to fill the screen.
 */
package com.velvenia.classic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DialogFactory {
	public static String TAG = "RainTV";
	private boolean pDialogUpdated = false;
	private RainTVActivity mActivity = null;
	public DialogFactory(RainTVActivity activity) {
		mActivity = activity;
	}
	/**
	 * The message comes from the connection_error_message string resource, and the single button
	 * finishes the activity.
	 */
	public AlertDialog createNetworkErrorDialog() {
		AlertDialog ad = new AlertDialog.Builder(mActivity).setTitle(Tr.t("Информация"))
				.setPositiveButton(Tr.t("Выход"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				}).setMessage(mActivity.getString(R.string.connection_error_message)).create();
		return ad;
	}
	public Dialog createScheduleDialog() {
		Dialog dialog = new Dialog(mActivity);
		try {
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(R.layout.schedule_dialog);
			dialog.setCancelable(true);
			ExpandableListView lView = (ExpandableListView) dialog.findViewById(R.id.expandableListView1);
			ArrayList<Map<String, String>> groupData;
			ArrayList<Map<String, String>> childDataItem;
			ArrayList<ArrayList<Map<String, String>>> childData;
			groupData = new ArrayList<Map<String, String>>();
			childData = new ArrayList<ArrayList<Map<String, String>>>();
			WebUtil wUtil = WebUtil.getInstance();
			WebUtil.ScheduleRecord sr = null;
			String title = null;
			// Schedule not loaded yet: show the loading dialog instead
			if (!Sched.ready()) {
				dialog = Sched.loadingDialog(RainTVActivity.activity);
				return dialog;
			}
			// When no grouped data exists yet, a load is started and the grouping is read again.
			// If days is still null, the loop below throws the NullPointerException handled at the
			// end.
			LinkedHashMap<String, List<String>> days = wUtil.getGroupedByDays();
			if (days == null) {
				wUtil.loadTVSchedules();
				days = wUtil.getGroupedByDays();
			}
			// findNow's groupIdx and recordIdx are used as list positions, which follow the key
			// order of the LinkedHashMap built here.
			sr = wUtil.findNow();
			for (String dayTitle : days.keySet()) {
				Map<String, String> curGroupMap = new HashMap<String, String>();
				groupData.add(curGroupMap);
				curGroupMap.put("NAME", dayTitle);
				List<String> programs = days.get(dayTitle);
				childDataItem = new ArrayList<Map<String, String>>();
				for (int i = 0; i < programs.size(); i++) {
					String program = programs.get(i);
					Map<String, String> curChildMap = new HashMap<String, String>();
					childDataItem.add(curChildMap);
					curChildMap.put("NAME", program);
				}
				childData.add(childDataItem);
			}
			// Group and child rows both bind the NAME key to text1, using a system layout for days
			// and schedule_row for programs.
			SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(mActivity, groupData,
					android.R.layout.simple_expandable_list_item_1, new String[] { "NAME" },
					new int[] { android.R.id.text1 }, childData, R.layout.schedule_row, new String[] { "NAME" },
					new int[] { android.R.id.text1 });
			lView.setAdapter(adapter);
			title = Tr.t("Телеканал ДОЖДЬ /// Программа передач");
			// When findNow returned a record, its day is expanded and its row selected, so the
			// list opens at that program.
			if (sr != null) {
				title = Tr.t("Программа передач /// ") + sr.title;
				lView.expandGroup(sr.groupIdx);
				lView.setSelectedChild(sr.groupIdx, sr.recordIdx, true);
			}
			SpannableString titleSS = new SpannableString(title);
			// The /// separator in the title is highlighted by TextUtil.
			TextUtil.highlight(titleSS, "///", TextUtil.RAINCOLOR);
			dialog.setTitle(titleSS);
			// Copies the window's current attributes and sets them to match the parent in both
			// directions.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setAttributes(lp);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return dialog;
	}
}
