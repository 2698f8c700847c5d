/*
 * Binds the views of MusicPlaylistAddSongsFragment's layout to its fields and routes three button
 * clicks to its handler methods. inject looks up each view by id through the given finder and
 * casts it to the field's type. reset clears the same nine fields, so the fragment keeps no
 * references to the views once they are released.
 */
package co.mitera.mydlinkaccess.music;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

public class MusicPlaylistAddSongsFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.music.MusicPlaylistAddSongsFragment target, Object source) {
        View view;
        // Every lookup is required: a missing id makes the finder fail with the quoted field
        // description, and a view of the wrong type fails at the cast.
        view = finder.findRequiredView(source, R.id.listview, "field 'mTrackList'");
        target.mTrackList = (ListView) view;
        view = finder.findRequiredView(source, R.id.txtTitle, "field 'txtTitle'");
        target.txtTitle = (TextView) view;
        view = finder.findRequiredView(source, R.id.btnEdit, "field 'btnEdit'");
        target.btnEdit = (ImageButton) view;
        view = finder.findRequiredView(source, R.id.btnBack, "field 'btnBack' and method 'onClickBack'");
        target.btnBack = (ImageButton) view;
        // The listeners capture the final target, so clicks on back, confirm and cancel call
        // onClickBack, onClickConfirm and onClickCancel on the fragment that was injected.
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View p0) {
                        target.onClickBack();
                    }
                });
        view = finder.findRequiredView(source, R.id.footerConfirm, "field 'footerConfirm'");
        target.footerConfirm = (RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.btnConfirm, "field 'btnConfirm' and method 'onClickConfirm'");
        target.btnConfirm = (ImageButton) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View p0) {
                        target.onClickConfirm();
                    }
                });
        view = finder.findRequiredView(source, R.id.txtConfirm, "field 'txtConfirm'");
        target.txtConfirm = (TextView) view;
        view = finder.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'onClickCancel'");
        target.btnCancel = (ImageButton) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View p0) {
                        target.onClickCancel();
                    }
                });
        view = finder.findRequiredView(source, R.id.big_progress_bar, "field 'progressBar'");
        target.progressBar = (LinearLayout) view;
    }

    /**
     * Nulls exactly the fields that inject sets; the click listeners stay attached to the views
     * themselves.
     */
    public static void reset(co.mitera.mydlinkaccess.music.MusicPlaylistAddSongsFragment target) {
        target.mTrackList = null;
        target.txtTitle = null;
        target.btnEdit = null;
        target.btnBack = null;
        target.footerConfirm = null;
        target.btnConfirm = null;
        target.txtConfirm = null;
        target.btnCancel = null;
        target.progressBar = null;
    }
}
