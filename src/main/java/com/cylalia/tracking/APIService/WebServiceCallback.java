/*
 * Base for Retrofit callbacks that splits results in two. A response with a 2xx code goes to
 * onSuccess. An error code is wrapped in an HttpException and joins network failures in onFailure,
 * which by default shows the error message as a long toast.
 */
package com.cylalia.tracking.APIService;

import android.content.Context;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public abstract class WebServiceCallback<T> implements Callback<T> {
    private Context context;

    public WebServiceCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            onFailure(call, new HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
    }
}
