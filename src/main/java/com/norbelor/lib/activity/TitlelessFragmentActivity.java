/*
 * Hosts a single fragment in a container view with id fragment_container. On first creation it
 * builds the fragment, by default from a class name in the activity's manifest meta-data, gives it
 * the intent extras as arguments and adds it under a default tag; if none can be built the
 * activity finishes. Subclasses tune the status bar color, layout and fragment through overridable
 * hooks, and swap fragments with the replaceFragment overloads, which all end in one method that
 * also reports the new fragment through onFragmentDisplayed.
 */
package com.norbelor.lib.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norbelor.lib.R;

import java.lang.reflect.Field;

public class TitlelessFragmentActivity extends BaseFragmentActivity {
  private static final String TAG = TitlelessFragmentActivity.class.getSimpleName();
  /**
   * Tag used by addFragment, findFragmentByTag and replaceFragment when none is given, so the
   * no-argument lookup finds fragments added through those defaults.
   */
  protected static final String DEFAULT_FRAGMENT_TAG = "def_fragment_tag";
  private static final String META_DATA_KEY_FRAGMENT_CLASS = "com.norbelor.lib.FRAGMENT_CLASS";
  public static final String EXTRA_FRAGMENT_CLASS = META_DATA_KEY_FRAGMENT_CLASS;
  /**
   * Filled from meta-data by onCreateFragment; stays null when the manifest gives no value.
   */
  protected String mFragmentClass;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      int statusBarColor = getStatusBarColor();
      // Zero is what getStatusBarColor returns by default and means the theme's color is kept.
      if (0 != statusBarColor) {
        getWindow().setStatusBarColor(statusBarColor);
      }
    }
    
    int layoutResId = getLayoutResource();
    // A custom layout must contain a view with id fragment_container, since every add and replace
    // targets it.
    if (layoutResId > 0) {
      setContentView(layoutResId);
    } else {
      setContentView(onCreateContentView());
    }
    
    // After recreation the fragment manager restores its fragments itself, so adding another here
    // would stack a duplicate.
    if (savedInstanceState == null) {
      Fragment fragment = onCreateFragment();
      if (null == fragment) {
        finish();
        return;
      }
      
      Bundle bundle = getIntent().getExtras();
      if (null != bundle) {
        fragment.setArguments(bundle);
      }
      
      addFragment(fragment);
    }
  }
    
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    
    onFragmentDisplayed(getCurrentFragment());
  }
  
  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
  }
  
  @Override
  protected void onDestroy() {
    // super.onDestroy already runs the base class cleanup; this repeats it, but sets the manager's
    // mActivity field to this activity rather than leaving it null.
    super.onDestroy();
    
    // Clear pending fragment actions and handler callbacks so they don't outlive this activity
    try {
      FragmentManager fm = getFragmentManager();
      
      Field mPendingActionsField = fm.getClass().getDeclaredField("mPendingActions");
      mPendingActionsField.setAccessible(true);  
      mPendingActionsField.set(fm, null);
  
      Field mActivityField = fm.getClass().getDeclaredField("mActivity");
      mActivityField.setAccessible(true);  
      mActivityField.set(fm, this);
      
      Field handlerField = Activity.class.getDeclaredField("mHandler");
      handlerField.setAccessible(true);
      Handler handler = (Handler)handlerField.get(this);
      handler.removeCallbacksAndMessages(null);
    } catch (Throwable ignored) {
    }
  }
  
  public int addFragment(Fragment fragment) {
    return addFragment(fragment, DEFAULT_FRAGMENT_TAG);
  }
  
  public int addFragment(Fragment fragment, String tag) {
    // commit only schedules the transaction; no back stack entry is made, so the returned id is
    // negative.
    return getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, tag).commit();
  }
  
  public Fragment findFragmentByTag() {
    return findFragmentByTag(DEFAULT_FRAGMENT_TAG);
  }
  
  public Fragment findFragmentByTag(String tag) {
    return getFragmentManager().findFragmentByTag(tag);
  }
  
  public int removeFragment(Fragment fragment) {
    return getFragmentManager().beginTransaction().remove(fragment).commit();
  }
    
  public int replaceFragment(Fragment fragment) {
    return replaceFragment(fragment, DEFAULT_FRAGMENT_TAG);
  }
  
  public int replaceFragment(Fragment fragment, String tag) {
    return replaceFragment(fragment, tag, 0, 0);
  }
  
  public int replaceFragment(Fragment fragment, int enterAnimation,
      int exitAnimation) {
    return replaceFragment(fragment, DEFAULT_FRAGMENT_TAG, enterAnimation, exitAnimation);
  }
    
  public int replaceFragment(Fragment fragment, String tag,
      int enterAnimation, int exitAnimation) {
    return replaceFragment(fragment, tag, enterAnimation, exitAnimation, false);
  }
    
  public int replaceFragment(Fragment fragment, String tag,
      int enterAnimation, int exitAnimation, boolean addToBackStack) {
    return replaceFragment(fragment, tag, enterAnimation, exitAnimation, addToBackStack, null);
  }
  
  public int replaceFragment(Fragment fragment, boolean addToBackStack) {
    return replaceFragment(fragment, addToBackStack, null);
  }
  
  public int replaceFragment(Fragment fragment, boolean addToBackStack,
      String name) {
    // Passes a null tag, so a fragment replaced this way is not found by the tag lookups.
    return replaceFragment(fragment, null, 0, 0, addToBackStack, name);
  }
  
  public int replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
    return replaceFragment(fragment, tag, addToBackStack, null);
  }
  
  public int replaceFragment(Fragment fragment, String tag, boolean addToBackStack,
      String name) {
    return replaceFragment(fragment, tag, 0, 0, addToBackStack, name);
  }
  
  public int replaceFragment(Fragment fragment, String tag,
      int enterAnimation, int exitAnimation, boolean addToBackStack,
      String name) {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    
    // Animations apply only when both ids are positive; the same pair is reused for pop enter and
    // pop exit, so going back plays them again.
    if (enterAnimation > 0 && exitAnimation > 0) {
      ft.setCustomAnimations(enterAnimation, exitAnimation, enterAnimation, exitAnimation);
    }
    if (addToBackStack) {
      ft.addToBackStack(name);
    }
    
    // Returns the back stack entry id when addToBackStack is true, otherwise a negative number.
    int result = ft.replace(R.id.fragment_container, fragment, tag).commit();
    
    // The transaction has not executed yet at this point, so getCurrentFragment may still return
    // the previous fragment.
    onFragmentDisplayed(fragment);
    
    return result;
  }
    
  public Fragment getCurrentFragment() {
    return getFragmentManager().findFragmentById(R.id.fragment_container);
  }
  
  /**
   * NOTE:
   * getCurrentFragment() may be null when this method is called.
   * Called from replaceFragment() after the transaction is committed,
   * and also from onPostCreate.
   * @param fragment
   */
  protected void onFragmentDisplayed(Fragment fragment) {
  }
  
  protected int getStatusBarColor() {
    return 0;
  }
  
  protected int getLayoutResource() {
    return 0;
  }
    
  /**
   * Used when getLayoutResource returns 0 or less: a full-size FrameLayout carrying the container
   * id.
   */
  protected View onCreateContentView() {
    FrameLayout view = new FrameLayout(this);
    view.setId(R.id.fragment_container);
    view.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return view;
  }
  
  /**
   * Returns null, which makes onCreate finish the activity, when the meta-data has no class name
   * or the class cannot be loaded, cast or built through a public no-argument constructor.
   */
  protected Fragment onCreateFragment() {
    getMetaData();
    
    if (TextUtils.isEmpty(mFragmentClass)) {
      return null;
    }
    
    try {
      return (Fragment)Class.forName(mFragmentClass).newInstance();
    } catch (Throwable t) {
      Log.w(TAG, "Could not instantiate fragment " + mFragmentClass, t);
      return null;
    }
  }
    
  /**
   * Reads the FRAGMENT_CLASS entry of this activity's manifest meta-data; when the activity info
   * or its meta-data bundle is absent, mFragmentClass keeps its earlier value.
   */
  private void getMetaData() {
    ActivityInfo ai;
    try {
      ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      return;
    }
    if (ai == null || ai.metaData == null) {
      return;
    }
    mFragmentClass = ai.metaData.getString(META_DATA_KEY_FRAGMENT_CLASS);
  }
}
