package com.landavex.foundation.utilities;

/**
 * An operation result that also carries the value the operation produced, or null.
 */
public class OperationResultWithOutcome<T> extends OperationResult
{
    private T outcome;

    public OperationResultWithOutcome(String description)
    {
        super(description);
    }

    public void setOutcome(T outcome)
    {
        this.outcome = outcome;
    }

    public T getOutcome()
    {
        return outcome;
    }
}
