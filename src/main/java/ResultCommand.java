/**
  Receives the end state of a bundle run
  from BundleMachine.
 */
public abstract class ResultCommand
{
    // The run failed or was stopped
    public abstract void Abort();

    // The run ended without errors
    public abstract void Done();
}
