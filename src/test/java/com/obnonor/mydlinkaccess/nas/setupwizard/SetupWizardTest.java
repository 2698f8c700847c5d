package com.obnonor.mydlinkaccess.nas.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;

import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.SettingActivity;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.cgi.GetVolumeinformation;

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
        hosts = new StandIns(temp.newFolder("sample"), temp.newFolder("nas"));
        hosts.nas.setDisks(2, 500L * 1024 * 1024);
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    /** The hand-off switches to the NAS; the user answers its "no volume" message. */
    private Intent wizardIntent() throws Exception {
        MainActivity2 main = StartHost.handOff(hosts);
        AlertDialog noVolume = StartHost.awaitDialog(null);
        assertTrue(StartHost.shownTexts(noVolume.getWindow().getDecorView()).contains("The NAS has no volume."));
        noVolume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    private SetupWizardActivity openWizard() throws Exception {
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class, wizardIntent()).setup().get();
        StartHost.settle(wizard.getWindow().getDecorView());
        tap(wizard, R.id.wizard_next);
        return wizard;
    }

    private static void tap(SetupWizardActivity wizard, int id) throws Exception {
        wizard.findViewById(id).performClick();
        StartHost.settle(wizard.getWindow().getDecorView());
    }

    private static void tapItem(SetupWizardActivity wizard, int id, int position) {
        AdapterView<?> list = (AdapterView<?>) wizard.findViewById(id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Next shows the refusal; the user reads it and presses OK. */
    private static String refusal(SetupWizardActivity wizard, int next) {
        wizard.findViewById(next).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = StartHost.shownTexts(dialog.getWindow().getDecorView()).get(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    @Test
    public void switchingToNasWithoutVolumeOpensWizard() throws Exception {
        Intent intent = wizardIntent();
        assertEquals(SetupWizardActivity.class.getName(), intent.getComponent().getClassName());
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class, intent).setup().get();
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
        wizard.previous();
        tap(wizard, R.id.volume_encrypt_checkbox);
        tap(wizard, R.id.volume_encrypt_button_next);
        assertEquals("[Volume 1, Standard, 500G, sda]", StartHost.shownTexts(wizard.findViewById(R.id.volumeList)).toString());
        tap(wizard, R.id.configuration_summary_next_button);
        assertEquals("Setup Complete", wizard.getTitle().toString());
        tap(wizard, R.id.wizard_setup_complete_button);
        NasDevice device = wizard.getTargetDevice();
        assertSame(device, NasManager.getInstance().getCurrentNasDevice());
        assertTrue(wizard.isFinishing());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(co.mitera.mydlinkaccess.R.id.disk_info).performClick();
        StartHost.settle(settings.getWindow().getDecorView());
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Disk information, Volume 1\nStandard: 500.00 GB total, 500.00 GB free\n\n]",
                StartHost.shownTexts(info.getWindow().getDecorView()).toString());
        final int[] encrypt = {-1};
        new GetVolumeinformation().setDevice(device).send(settings).getResponse(r -> encrypt[0] = r.items.get(0).Encrypt);
        while (encrypt[0] == -1) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertEquals(1, encrypt[0]);
    }

    @Test
    public void refusedRaidChoicesShowTheirMessages() throws Exception {
        SetupWizardActivity wizard = openWizard();
        tapItem(wizard, R.id.grid_raid_select, 4);
        assertEquals("Select a RAID type", refusal(wizard, R.id.raid_select_next_btn));
        tapItem(wizard, R.id.grid_raid_select, 3);
        tap(wizard, R.id.raid_select_next_btn);
        tapItem(wizard, R.id.listView2, 1);
        assertEquals("Select the disks for the volume", refusal(wizard, R.id.phyinfo_next_button));
        assertEquals("Select Disks", wizard.getTitle().toString());
    }
}
