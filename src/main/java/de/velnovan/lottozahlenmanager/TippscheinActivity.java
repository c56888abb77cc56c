package de.velnovan.lottozahlenmanager;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class TippscheinActivity
        extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    /** Key für die ID eines neu angelegten Tippscheins. */
    public static final String NEUE_TIPPSCHEIN_ID =
            TippscheinActivity.class.getPackage().getName() + ".tippschein_id_neu";

    /** Der Fragment, der den Tippschein (die Tippreihen) managt. */
    private TippreihenFragment frag;

    /** Die ID des angezeigten Tippscheins. */
    private long tippscheinId;

    /** Key für einen Tippschein (Value als Long-Parameter in einem Bundle). */
    public static final String LONG_TIPPSCHEIN_ID = "TippscheinID";
    /** Key für einen Wert, der gesetzt sein muss, wenn die Würfel-Animation gewünscht ist. */
    public static final String BOOL_WUERFEL_ANIMATION = "WuerfelAnimation";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tippschein);

        // Hole die speziellen Parameter für diese Activity
        Bundle extras = getIntent().getExtras();
        // The ticket ID is required. A missing extras bundle or a missing key stops creation here,
        // before the fragment is given an undefined ID.
        if (extras == null || !extras.containsKey(LONG_TIPPSCHEIN_ID)) {
            throw new IllegalStateException("Der TippscheinActivity muss " +
                    "ein Bundle mindestens mit der TippscheinID \u00fcbergeben werden");
        }
        tippscheinId = extras.getLong(LONG_TIPPSCHEIN_ID);
        // Without the key, the dice animation stays off.
        boolean wuerfelAnimation = extras.getBoolean(BOOL_WUERFEL_ANIMATION, false);

        // The fragment is inflated from the layout, so setContentView must run before this lookup.
        frag = (TippreihenFragment) getSupportFragmentManager().
                findFragmentById(R.id.TippscheinFragment);
        frag.updateContent(tippscheinId, wuerfelAnimation);

        // Animations-Info entfernen, damit sie nur einmal wirkt.
        getIntent().removeExtra(BOOL_WUERFEL_ANIMATION);

        // Titel ausblenden, Up-Button in der Action Bar anzeigen.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Kein automatisches Speichern beim Verlassen
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Saving runs only when every requested permission was granted. A permanent denial shows a
        // message. Any other result does nothing, so the user can trigger saving again.
        switch (MyUtils.wereAllPermissionsGranted(this, permissions, grantResults)) {
            case ALL_PERMISSIONS_GRANTED:
                frag.speichern();
                break;
            case PERMISSION_PERMANENTLY_DENIED:
                MsgBox.show(TippscheinActivity.this,
                        R.string.importPermissionDenied);
                break;
            default:
                break;
        }
    }


    /**
     * These subclasses add no behaviour. Each is a separate activity class that inherits
     * everything above.
     */
    public static class White extends TippscheinActivity
    { }

    public static class WhiteDarkActionBar extends TippscheinActivity
    { }

    public static class Black extends TippscheinActivity
    { }

    public static class Transparent extends TippscheinActivity
    { }

    public static class Translucent extends TippscheinActivity {

        private final static int translucentFlags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        @Override
        public void onCreate(Bundle savedInstanceState) {

            // The base setup, including layout and fragment, runs before the window is dimmed.
            super.onCreate(savedInstanceState);

            // Fenster abdunkeln
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.dimAmount = 0.5f; // 0 means no dim, 1 means completely black background

            // The flag is passed as both value and mask, so only the dim flag is switched on and
            // the other window flags keep their state. The call also pushes the changed attribute
            // object to the window, so dimAmount must be set before it.
            getWindow().setFlags(translucentFlags, translucentFlags);
        }


    }

}
