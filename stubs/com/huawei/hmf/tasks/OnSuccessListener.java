// Stand-in for Huawei HMF tasks (not served here): called members only.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
