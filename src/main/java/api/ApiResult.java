package api;

import java.io.Serializable;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.kotlin.KotlinModule;

import app.config.AppError;
import app.core.JsonContent;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * The result of an API call, read from the map that ApiClient hands its callback: the body under
 * "data" (a JsonContent), or the error under "error" when no body came back. The call succeeded
 * when the body's res_code is the success code of that path ("OK" unless the caller names one);
 * the body is then converted to the response class.
 */
public class ApiResult<T> implements Serializable {
    public static final String DEFAULT_SUCCESS_CODE = "OK";

    private final String resCode;
    private final T value;
    private final AppError error;

    public ApiResult(Map<String, ?> result, Class<T> type) {
        this(result, DEFAULT_SUCCESS_CODE, type);
    }

    public ApiResult(Map<String, ?> result, String successCode, KClass<T> type) {
        this(result, successCode, JvmClassMappingKt.getJavaClass(type));
    }

    public ApiResult(Map<String, ?> result, String successCode, Class<T> type) {
        Object content = result.get("data");
        Map<String, Object> body = content instanceof JsonContent ? ((JsonContent) content).getAsObject() : null;
        if (body == null) {
            Object error = result.get("error");
            this.resCode = null;
            this.value = null;
            this.error = error instanceof AppError ? (AppError) error : new AppError(AppError.ErrorType.NETWORK_ERROR);
            return;
        }
        Object code = body.get("res_code");
        this.resCode = code == null ? null : code.toString();
        ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .registerModule(new KotlinModule.Builder().build());
        this.value = mapper.convertValue(body, type);
        this.error = successCode.equals(resCode) ? null : new AppError(AppError.ErrorType.SYSTEM_ERROR, resCode);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public String getResCode() {
        return resCode;
    }

    public T getValue() {
        return value;
    }

    public AppError getError() {
        return error;
    }
}
