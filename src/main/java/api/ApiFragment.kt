/*
 * Carries a request's path, method, params, token flag and progress type in the fragment's
 * arguments, so they are set before the fragment is added and read back in onCreate. onCreate
 * points ApiClient at the endpoint, sends the request and routes the callback through deliver,
 * which removes the fragment before calling onResult. The progress type decides both whether a
 * dialog is shown and what it holds.
 */
package api

import android.app.Dialog
import app.config.AppError
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.FragmentManager
import java.io.Serializable

/**
 * One API request as a fragment: set it up with call or setup, add it with show or startWithTag;
 * it sends the request once it is created, shows the progress type while it runs, then removes
 * itself and hands the result map to onResult (ApiResult reads it).
 */
abstract class ApiFragment : ApiFragmentBase() {

    fun call(
        path: String,
        method: ApiMethod = ApiMethod.GET,
        params: Map<String, Any?>,
        useToken: Boolean = true,
        progressType: ApiProgressType = ApiProgressType.NONE
    ) {
        setup(path, method, params.toList(), useToken, progressType)
    }

    fun call(
        path: String,
        data: List<Pair<String, Any?>>,
        method: ApiMethod = ApiMethod.GET,
        useToken: Boolean = true,
        progress: ApiProgressType = ApiProgressType.NONE
    ) {
        setup(path, method, data, useToken, progress)
    }

    fun setup(
        path: String,
        method: ApiMethod = ApiMethod.GET,
        params: List<Pair<String, Any?>>?,
        useToken: Boolean = true,
        progressType: ApiProgressType = ApiProgressType.NONE
    ) {
        arguments = (arguments ?: Bundle()).apply {
            putString(KEY_PATH, path)
            putSerializable(KEY_METHOD, method)
            // Copied into an ArrayList because a Bundle takes only Serializable values; null
            // params are stored as an empty list.
            putSerializable(KEY_PARAMS, ArrayList(params.orEmpty()) as Serializable)
            putBoolean(KEY_USE_TOKEN, useToken)
            putSerializable(KEY_PROGRESS, progressType)
        }
    }

    fun show(manager: FragmentManager) {
        startWithTag(manager)
    }

    fun startWithTag(manager: FragmentManager, tag: String = javaClass.name) {
        // With NONE the fragment is added without a dialog; any other type shows the dialog built
        // in onCreateDialog.
        showsDialog = arguments?.getSerializable(KEY_PROGRESS) != ApiProgressType.NONE
        // Blocks the back key and outside taps, so the dialog stays until the result arrives.
        isCancelable = false
        show(manager, tag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        retainInstance = true
        // A restored instance does not send again, so each fragment sends its request at most
        // once.
        if (savedInstanceState != null) {
            return
        }
        val args = requireArguments()
        @Suppress("UNCHECKED_CAST")
        val params = args.getSerializable(KEY_PARAMS) as List<Pair<String, Any?>>
        val context = requireContext()
        // Both run before every call: without an endpoint the request build throws, which the
        // catch below turns into a SYSTEM_ERROR result.
        ApiClient.configureEndpoint(context)
        ApiClient.initialize(context)
        try {
            ApiClient.call(args.getSerializable(KEY_METHOD) as ApiMethod, args.getString(KEY_PATH)!!, params,
                args.getBoolean(KEY_USE_TOKEN)) { deliver(it) }
        } catch (e: Exception) {
            deliver(mapOf("error" to AppError(AppError.ErrorType.SYSTEM_ERROR)))
        }
    }

    private fun deliver(result: Map<String, Any?>) {
        // Results that arrive after dismissal or detach are dropped here.
        if (!isAdded) {
            return
        }
        // State loss is allowed because the callback may come after the activity has saved its
        // state.
        dismissAllowingStateLoss()
        onResult(result)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        val spinner = arguments?.getSerializable(KEY_PROGRESS) == ApiProgressType.SPINNER
        dialog.setContentView(if (spinner) ProgressBar(requireContext()) else View(requireContext()))
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    /** Takes this request out of its fragment manager: a result that arrives later is dropped. */
    fun detach() {
        dismissAllowingStateLoss()
    }

    private companion object {
        const val KEY_PATH = "api_path"
        const val KEY_METHOD = "api_method"
        const val KEY_PARAMS = "api_params"
        const val KEY_USE_TOKEN = "api_use_token"
        const val KEY_PROGRESS = "api_progress"
    }
}
