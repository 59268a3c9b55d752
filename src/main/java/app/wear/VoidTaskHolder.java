/*
 * Bridges a Google API result-holder callback onto a TaskCompleter<Void>, completing the task with
 * null for an accepted status code and failing it with an ApiException that wraps the Status
 * otherwise.
 */
package app.wear;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

import tasks.TaskCompleter;

final class VoidTaskHolder
  implements BaseImplementation.ResultHolder
{
  private final TaskCompleter<Void> taskSource;
  
  VoidTaskHolder(TaskCompleter<Void> taskSource)
  {
    this.taskSource = taskSource;
  }
  
  public final void setFailedResult(Status status)
  {
    this.taskSource.fail(new ApiException(status));
  }
  
  public final  void setResult(Object result)
  {
    // Any result that is not a Status throws ClassCastException here.
    Status status = (Status)result;
    int statusCode = status.getStatusCode();
    // 4001 counts as success as well
    switch (statusCode)
    {
    case 0: 
    case 4001: 
      this.taskSource.complete(null);
      break;
    default: 
      setFailedResult(status);
    }
  }
}
