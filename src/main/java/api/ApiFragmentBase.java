package api;

import java.util.Map;

import androidx.fragment.app.DialogFragment;

/**
 * Declares ApiFragment's result hook in Java, so that each request may take the result map with
 * nullable or non-null values.
 */
public abstract class ApiFragmentBase extends DialogFragment {
    protected abstract void onResult(Map<String, Object> result);
}
