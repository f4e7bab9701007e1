/*
 * Adapts the loopj JsonHttpResponseHandler events to four abstract hooks for subclasses. Each
 * success overload, whether the body parsed as an object or an array or stayed a string, hands its
 * text to onSuccess(String). Each failure overload hands onFailure(String,int) the body text, or
 * an empty string when there is none, plus the HTTP status. onStart and onFinish forward to start
 * and finish after the library's own handling, so subclasses see the request lifecycle without
 * touching library types.
 */
package im.fir.sdk.callback;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * callback for fir.im reverse interface
 * 
 */
public abstract class FIRResultCallback extends JsonHttpResponseHandler {
	
	public abstract void onSuccess(String response);

	
	public abstract void onFailure(String errorMsg, int stateCode);
	
	
	public abstract void start();

	
	public abstract void finish();
	
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		super.onSuccess(statusCode, headers, response);
		onSuccess(response.toString());
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		super.onSuccess(statusCode, headers, response);
		onSuccess(response.toString());
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String response) {
		super.onSuccess(statusCode, headers, response);
		onSuccess(response);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		start();
	}
	
	@Override
	public void onFinish() {
		super.onFinish();
		finish();
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			JSONObject errorResponse) {
		super.onFailure(statusCode, headers, throwable, errorResponse);
		// A missing error body becomes an empty string, so subclass code can use errorMsg without
		// a null check.
		if(errorResponse!=null){
			onFailure(errorResponse.toString(),statusCode);
		}else{
			onFailure("",statusCode);
		}
		
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			JSONArray errorResponse) {
		super.onFailure(statusCode, headers, throwable, errorResponse);
		if(errorResponse!=null){
			onFailure(errorResponse.toString(),statusCode);
		}else{
			onFailure("",statusCode);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			String responseString, Throwable throwable) {
		super.onFailure(statusCode, headers, responseString, throwable);
		if(responseString!=null){
			onFailure(responseString,statusCode);
		}else{
			onFailure("",statusCode);
		}
	}
	
	
	
	
}
