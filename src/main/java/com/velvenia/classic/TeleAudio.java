package com.velvenia.classic;

import android.app.Activity;
import android.view.View;

/**
 * Audio-only mode of the player activity. While on, the fullscreen and quality
 * controls are hidden and a PlayerKeep service can be held running.
 */
final class TeleAudio {
 private static volatile boolean on;
 /** Whether keep() started the PlayerKeep service. */
 private static boolean held;
 private TeleAudio(){}
 public static boolean on(){return on;}
 public static void off(){on=false;}
 /** Switches the mode, updates the controls and reloads the activity. */
 public static void set(Activity a,boolean v){if(on==v)return;on=v;chrome(a);reload(a);}
 public static void chrome(Activity a){
  // Hide the "fs" tagged view and the activity's qualityBtn field while the mode is on.
  boolean turnOn=on;
  try{android.view.View v=a.getWindow().getDecorView().findViewWithTag("fs");
   if(v!=null)v.setVisibility(turnOn?View.GONE:View.VISIBLE);}catch(Throwable t){}
  // The field is read by reflection; if it is missing, only the "fs" view changes.
  try{java.lang.reflect.Field f=a.getClass().getDeclaredField("qualityBtn");
   f.setAccessible(true);android.view.View v=(android.view.View)f.get(a);
   if(v!=null)v.setVisibility(turnOn?View.GONE:View.VISIBLE);}catch(Throwable t){}
 }
 public static void reload(Activity a){
  // getMethod finds only a public reload(); any failure is ignored.
  try{a.getClass().getMethod("reload").invoke(a);}catch(Throwable t){}
 }
 /** Starts PlayerKeep when the mode is on and the activity is not finishing. */
 public static boolean keep(android.app.Activity a){
  // Returns true even when startService throws; held then stays false.
  if(!on||a.isFinishing()) return false;
  try{
   a.startService(new android.content.Intent().setClassName(a,
    "com.velvenia.classic.PlayerKeep").putExtra("keep",true));
   held=true;
  }catch(Throwable t){}
  return true;
 }
 public static void unhold(android.app.Activity a){
  // Only a service started by keep() is stopped, and only once.
  if(!held) return; held=false;
  try{a.stopService(new android.content.Intent().setClassName(a,
   "com.velvenia.classic.PlayerKeep"));}catch(Throwable t){}
 }
}
