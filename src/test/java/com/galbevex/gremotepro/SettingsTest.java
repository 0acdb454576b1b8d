/*
 * Tests of the Settings screens: rows 0 to 3 open the add form, ProfilesForm in delete mode,
 * ProfilesForm in default-select mode and About, checked through openFromSettings. Saved profiles
 * are read straight from ProfileProvider by profile(), and Welcome's label shows which one is
 * default. The preferences test checks the defaults and that the backlight checkboxes exclude each
 * other.
 */
package com.galbevex.gremotepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Before public void join() { Host.bindWidgetService(); }

	/** Taps row `row` of Settings and opens the screen that it starts. */
	static <T extends Activity> T openFromSettings(int row, Class<T> screen) {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		Host.tapRow(s.getListView(), row);
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(screen, i).setup().get();
		Host.idle();
		return a;
	}

	static void type(Activity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }

	/**
	 * Columns 1 to 5 come back as name, address, password, default flag and MAC; null when no row
	 * has that id.
	 */
	static String[] profile(long id) {
		ProfileProvider db = new ProfileProvider(Host.app()).open();
		Cursor c = db.getProfile(id);
		String[] r = c.getCount() == 0 ? null : new String[] {c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)};
		c.close();
		db.close();
		return r;
	}

	/**
	 * An empty name and the address "1" are each rejected with a dialog and nothing is saved; the
	 * valid entry becomes row 1 with an empty password and default "YES" as the only computer.
	 */
	@Test public void addComputerSavesItAndWelcomeShowsIt() {
		AddProfileForm f = openFromSettings(0, AddProfileForm.class);
		f.findViewById(R.id.id_add_save).performClick();
		assertEquals("Please enter profile name!!!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		type(f, R.id.add_name, "Desk");
		type(f, R.id.add_ip, "1");
		f.findViewById(R.id.id_add_save).performClick();
		assertEquals("Please enter correct address!!!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(profile(1));

		type(f, R.id.add_ip, "192.168.0.9");
		type(f, R.id.add_mac, "001122334455");
		f.findViewById(R.id.id_add_save).performClick();
		assertEquals("Profile saved.", ShadowToast.getTextOfLatestToast());
		assertTrue(f.isFinishing());
		assertArrayEquals(new String[] {"Desk", "192.168.0.9", "", "YES", "001122334455"}, profile(1));
		assertEquals("Desk (IP:192.168.0.9)", WelcomeTest.label(WelcomeTest.start()));
	}

	/**
	 * Ticking A and tapping the delete button removes it, and the remaining B becomes the default.
	 */
	@Test public void deleteModeRemovesTheTickedComputerAndKeepsADefault() {
		long a = Host.addProfile("A", "10.0.0.1", "");
		long b = Host.addProfile("B", "10.0.0.2", "");
		ProfilesForm f = openFromSettings(1, ProfilesForm.class);
		assertEquals("Delete selected", ((TextView) f.findViewById(R.id.id_profiles_done)).getText().toString());
		Host.tapRow(f.getListView(), 0);
		f.findViewById(R.id.id_profiles_done).performClick();
		assertNull(profile(a));
		assertEquals("YES", profile(b)[3]);
	}

	/**
	 * Tapping B's row moves the default from A to B, as Welcome's label then shows.
	 */
	@Test public void selectDefaultModeMarksTheTappedComputer() {
		long a = Host.addProfile("A", "10.0.0.1", "");
		long b = Host.addProfile("B", "10.0.0.2", "");
		ProfilesForm f = openFromSettings(2, ProfilesForm.class);
		assertEquals("Select default computer", ((TextView) f.findViewById(R.id.id_profiles_title)).getText().toString());
		Host.tapRow(f.getListView(), 1);
		f.findViewById(R.id.id_profiles_done).performClick();
		assertEquals("NO", profile(a)[3]);
		assertEquals("YES", profile(b)[3]);
		assertEquals("B (IP:10.0.0.2)", WelcomeTest.label(WelcomeTest.start()));
	}

	@Test public void aboutShowsTheVersion() {
		About a = openFromSettings(3, About.class);
		assertEquals("GRemotePro v1.5.0.25", ((TextView) a.findViewById(R.id.id_lab_version)).getText().toString());
		a.findViewById(R.id.id_about_back).performClick();
		assertTrue(a.isFinishing());
	}

	/**
	 * Backlight choices act as radio buttons: tapping "on" checks it and clears "system", and
	 * tapping it again leaves it checked.
	 */
	@Test public void preferencesCheckTheDefaultsAndBacklightChoicesActAsRadioButtons() {
		GRemotePreferences p = Robolectric.buildActivity(GRemotePreferences.class).setup().get();
		assertTrue(p.chkSystem.isChecked() && p.chkDisLock.isChecked() && p.chkWiFiPwrMan.isChecked() && p.chkWiFiPwrManWidget.isChecked());
		assertFalse(p.chkOn.isChecked());
		Host.tapRow(p.getListView(), 1);
		assertTrue(p.chkOn.isChecked());
		assertFalse(p.chkSystem.isChecked());
		Host.tapRow(p.getListView(), 1);
		assertTrue(p.chkOn.isChecked());
	}
}
