package app.audio.transfer;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.ixdazo.hms_2716.R;
import com.ixdazo.hms_2716.UpdateActivity;

public class DialogHelper {

    public static Dialog progressDialog;

    public static void showProgress(UpdateActivity activity) {
        progressDialog = null;
        progressDialog = ProgressDialog.show(activity, "",
                activity.getString(R.string.updatetitle_3_1), true);
    }
}
