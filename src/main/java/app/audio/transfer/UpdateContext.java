package app.audio.transfer;

import com.ixdazo.hms_2716.UpdateActivity;

public class UpdateContext extends UpdateActivity {

    public UpdateContext(UpdateActivity activity) {

    }

}
