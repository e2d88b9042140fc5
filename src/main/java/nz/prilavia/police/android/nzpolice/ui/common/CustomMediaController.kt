package nz.prilavia.police.android.nzpolice.ui.common

import android.content.Context
import android.widget.MediaController

/**
 * A MediaController that calls back when it is shown or hidden
 */
class CustomMediaController(context: Context) : MediaController(context) {

    var onShow: (() -> Unit)? = null
    var onHide: (() -> Unit)? = null

    /**
     * The callback runs after super so listeners see the controller already shown. hide() works
     * the same way.
     */
    override fun show() {
        super.show()
        onShow?.invoke()
    }

    override fun hide() {
        super.hide()
        onHide?.invoke()
    }

}
