// Stand-in for Huawei HMF tasks (not served here): called members only.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
