/*
 * Bridges a Google API result-holder callback onto a TaskCompleter<Boolean>: the delivered Status
 * decides whether the task completes with true, completes with false, or fails with an
 * ApiException that wraps that Status.
 */
package app.wear;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

import tasks.TaskCompleter;

final class BooleanTaskHolder
  implements BaseImplementation.ResultHolder
{
  private final TaskCompleter<Boolean> taskSource;
  
  BooleanTaskHolder(TaskCompleter<Boolean> taskSource)
  {
    this.taskSource = taskSource;
  }
  
  public final void setFailedResult(Status status)
  {
    this.taskSource.fail(new ApiException(status));
  }
  
  /**
   * The result is cast to Status, so any other result type throws ClassCastException here; status
   * code 0 completes the task with true.
   */
  public final  void setResult(Object result)
  {
    Status status = (Status)result;
    int statusCode = status.getStatusCode();
    // 4002 completes with false instead of failing
    switch (statusCode)
    {
    case 0: 
      this.taskSource.complete(Boolean.valueOf(true));
      break;
    case 4002: 
      this.taskSource.complete(Boolean.valueOf(false));
      break;
    default: 
      setFailedResult(status);
    }
  }
}
