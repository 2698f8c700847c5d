/*
 * Walks the NAS volume setup wizard under Robolectric against the StandIns hosts, whose NAS gets
 * two disks and no volume. Each path starts with a hand-off into MainActivity2 and a NAS password
 * answer, then the "no volume" dialog, whose positive button starts SetupWizardActivity.
 * wizardIntent captures that Intent, and openWizard builds the activity from it and presses Next.
 * The tap helpers click a view and then settle the window, so posted work and network replies land
 * before the next step. The tests cover the wizard's target, volume creation seen from Settings
 * and GetVolumeinformation, photo tabs after return, leaving during formatting, and refusals.
 */
package com.obnonor.mydlinkaccess.nas.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.SettingActivity;

import com.astuetz.PagerSlidingTabStrip;
import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.cgi.GetVolumeinformation;

import host.CompanionStandIn;
import host.StandIns;
import host.StartHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The volume setup wizard, opened by switching to a NAS that has two 500 GB disks and no volume. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private StandIns hosts;

    @Before
    public void setUp() throws Exception {
        // Both folders are new for each test, so no volume or file from an earlier test carries
        // over.
        hosts = new StandIns(temp.newFolder("sample"), temp.newFolder("nas"));
        // Two disks of 500L * 1024 * 1024 units each; the summary shows this size as 500G, and
        // Settings shows it as 500.00 GB.
        hosts.nas.setDisks(2, 500L * 1024 * 1024);
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    /** The hand-off switches to the NAS; the user answers its "no volume" message. */
    private Intent wizardIntent() throws Exception {
        // StartHost.handOff returns the MainActivity2 that the hand-off opens, and the static
        // overload reads the wizard Intent from it.
        return wizardIntent(StartHost.handOff(hosts));
    }

    /** StartHost.handOff, keeping the controller so that the main screen can be paused and resumed as Android does. */
    private ActivityController<MainActivity2> handOff() throws Exception {
        // The hand-off Intent carries the account's e-mail, site, mydlink id and a token just
        // issued by the cloud host; setup() takes the activity through create, start and resume.
        ActivityController<MainActivity2> main = Robolectric.buildActivity(MainActivity2.class, CompanionStandIn.handOff(RuntimeEnvironment.getApplication(),
                StandIns.EMAIL, StandIns.SITE, StandIns.MYDLINK_ID, hosts.cloud.issueToken(StandIns.EMAIL))).setup();
        AlertDialog prompt = StartHost.awaitDialog(null);
        // Progress dialogs shown while connecting are passed over until the password prompt comes
        // up.
        while (prompt instanceof ProgressDialog) {
            prompt = StartHost.awaitDialog(prompt);
        }
        StartHost.answer(prompt, StandIns.NAS_PASSWORD);
        // Settling after the answer lets the connection and device switch finish before the caller
        // looks for the no-volume dialog.
        StartHost.settle(main.get().getWindow().getDecorView());
        return main;
    }

    private static Intent wizardIntent(MainActivity2 main) throws Exception {
        AlertDialog noVolume = StartHost.awaitDialog(null);
        assertTrue(StartHost.shownTexts(noVolume.getWindow().getDecorView()).contains("The NAS has no volume."));
        // The positive button only records the next activity as an Intent in Robolectric; the
        // caller has to build SetupWizardActivity from it.
        noVolume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    private SetupWizardActivity openWizard() throws Exception {
        return openWizard(wizardIntent()).get();
    }

    private static ActivityController<SetupWizardActivity> openWizard(Intent intent) throws Exception {
        ActivityController<SetupWizardActivity> wizard = Robolectric.buildActivity(SetupWizardActivity.class, intent).setup();
        StartHost.settle(wizard.get().getWindow().getDecorView());
        // Next on the wizard's first page, which every test passes through before the RAID choice.
        tap(wizard.get(), R.id.wizard_next);
        return wizard;
    }

    /** A standard volume on the second disk, unencrypted, up to the summary page. */
    private static void toSummary(SetupWizardActivity wizard) throws Exception {
        // Grid position 0 is the Standard type that the summary later lists. List position 1 is
        // the second disk, which the summary names sda.
        tapItem(wizard, R.id.grid_raid_select, 0);
        tap(wizard, R.id.raid_select_next_btn);
        tapItem(wizard, R.id.listView2, 1);
        tap(wizard, R.id.phyinfo_next_button);
        tap(wizard, R.id.volume_encrypt_button_next);
    }

    private static int photoTabs(MainActivity2 main) {
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) main.findViewById(co.mitera.mydlinkaccess.R.id.tabs);
        // The strip's first child is the row of tab views, so its child count is the number of
        // photo tabs.
        return ((LinearLayout) tabs.getChildAt(0)).getChildCount();
    }

    private static void tap(SetupWizardActivity wizard, int id) throws Exception {
        wizard.findViewById(id).performClick();
        StartHost.settle(wizard.getWindow().getDecorView());
    }

    private static void tapItem(SetupWizardActivity wizard, int id, int position) {
        AdapterView<?> list = (AdapterView<?>) wizard.findViewById(id);
        // getView builds a new row for the click, and the position is passed again as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Next shows the refusal; the user reads it and presses OK. */
    private static String refusal(SetupWizardActivity wizard, int next) {
        // Next with a refused choice leaves the page as it is and shows an AlertDialog; the latest
        // dialog is that refusal, and its first shown text is the message.
        wizard.findViewById(next).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = StartHost.shownTexts(dialog.getWindow().getDecorView()).get(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal run before the caller's next step.
        ShadowLooper.idleMainLooper();
        return message;
    }

    @Test
    public void switchingToNasWithoutVolumeOpensWizard() throws Exception {
        Intent intent = wizardIntent();
        assertEquals(SetupWizardActivity.class.getName(), intent.getComponent().getClassName());
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class, intent).setup().get();
        // The wizard must hold the same NasDevice object that the manager registered.
        assertSame(NasManager.getInstance().getRegisteredDevices().get(0), wizard.getTargetDevice());
        assertEquals("Setup Wizard", wizard.getTitle().toString());
    }

    @Test
    public void createsVolumeThatTheNasThenReports() throws Exception {
        SetupWizardActivity wizard = openWizard();
        tapItem(wizard, R.id.grid_raid_select, 0);
        tap(wizard, R.id.raid_select_next_btn);
        tapItem(wizard, R.id.listView2, 1);
        tap(wizard, R.id.phyinfo_next_button);
        tap(wizard, R.id.volume_encrypt_button_next);
        // Going back from the summary to the encryption page and ticking the checkbox makes the
        // created volume encrypted, which the Encrypt value checks at the end.
        wizard.previous();
        tap(wizard, R.id.volume_encrypt_checkbox);
        tap(wizard, R.id.volume_encrypt_button_next);
        assertEquals("[Volume 1, Standard, 500G, sda]", StartHost.shownTexts(wizard.findViewById(R.id.volumeList)).toString());
        tap(wizard, R.id.configuration_summary_next_button);
        assertEquals("Setup Complete", wizard.getTitle().toString());
        tap(wizard, R.id.wizard_setup_complete_button);
        NasDevice device = wizard.getTargetDevice();
        // Setup Complete makes the wizard's target the manager's current device and finishes the
        // wizard.
        assertSame(device, NasManager.getInstance().getCurrentNasDevice());
        assertTrue(wizard.isFinishing());

        // A new SettingActivity reads the disk information from the NAS, where the volume now
        // exists.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(co.mitera.mydlinkaccess.R.id.disk_info).performClick();
        StartHost.settle(settings.getWindow().getDecorView());
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Disk information, Volume 1\nStandard: 500.00 GB total, 500.00 GB free\n\n]",
                StartHost.shownTexts(info.getWindow().getDecorView()).toString());
        // -1 means no answer yet; the loop spins the main looper until the callback stores the
        // first volume's Encrypt value.
        final int[] encrypt = {-1};
        new GetVolumeinformation().setDevice(device).send(settings).getResponse(r -> encrypt[0] = r.items.get(0).Encrypt);
        while (encrypt[0] == -1) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertEquals(1, encrypt[0]);
    }

    /** The photo section shown while the wizard runs gets the NAS's album tab when the main screen comes back. */
    @Test
    public void photoSectionGetsAlbumTabWhenMainScreenReturnsOnTheNas() throws Exception {
        ActivityController<MainActivity2> main = handOff();
        // Three photo tabs while the NAS has no volume; after the main screen returns, the NAS
        // album adds a fourth.
        assertEquals(3, photoTabs(main.get()));
        Intent intent = wizardIntent(main.get());
        // Paused and stopped as Android does when the wizard covers the main screen;
        // restart().start().resume() later brings it back the same way.
        main.pause().stop();
        SetupWizardActivity wizard = openWizard(intent).get();
        toSummary(wizard);
        tap(wizard, R.id.configuration_summary_next_button);
        tap(wizard, R.id.wizard_setup_complete_button);
        assertTrue(wizard.isFinishing());
        main.restart().start().resume();
        StartHost.settle(main.get().getWindow().getDecorView());
        ViewPager pager = (ViewPager) main.get().findViewById(co.mitera.mydlinkaccess.R.id.photo_pager);
        // The pager's adapter and the tab strip must both have grown to four.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, photoTabs(main.get()));
    }

    /** Leaving the wizard while the volume is formatted stops the progress polling without a crash. */
    @Test
    public void leavingWhileFormattingStopsPolling() throws Exception {
        ActivityController<SetupWizardActivity> wizard = openWizard(wizardIntent());
        toSummary(wizard.get());
        // Clicked without settling, so the test can watch the progress dialog while formatting
        // runs.
        wizard.get().findViewById(R.id.configuration_summary_next_button).performClick();
        // Waits until a shown text has digits followed by %, a sign that progress polling has
        // started.
        while (!StartHost.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().matches(".*\\d+%.*")) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // The wizard is destroyed mid-format. The next five seconds of idling (50 rounds of 100
        // ms) make any poll that still reaches the destroyed activity run, so it would fail the
        // test.
        wizard.pause().stop().destroy();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    @Test
    public void refusedRaidChoicesShowTheirMessages() throws Exception {
        SetupWizardActivity wizard = openWizard();
        // Position 4 gives the "Select a RAID type" refusal; position 3 is accepted and leads to
        // the disk page.
        tapItem(wizard, R.id.grid_raid_select, 4);
        assertEquals("Select a RAID type", refusal(wizard, R.id.raid_select_next_btn));
        tapItem(wizard, R.id.grid_raid_select, 3);
        tap(wizard, R.id.raid_select_next_btn);
        // With only the second disk picked, Next is refused, and the title shows the wizard stayed
        // on Select Disks.
        tapItem(wizard, R.id.listView2, 1);
        assertEquals("Select the disks for the volume", refusal(wizard, R.id.phyinfo_next_button));
        assertEquals("Select Disks", wizard.getTitle().toString());
    }
}
