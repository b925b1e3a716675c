package com.landavex.foundation.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors of one operation. It succeeded when no error was added.
 */
public class OperationResult
{
    /**
     * The cause of a message, with a name for code and one for users.
     */
    public interface IMessageCause
    {
        String getStandardName();

        String getPresentationName();
    }

    private final String description;
    private final List<String> errors = new ArrayList<>();

    public OperationResult(String description)
    {
        this.description = description;
    }

    public void addError(IMessageCause cause)
    {
        errors.add(cause.getPresentationName());
    }

    /**
     * The message is a format string when args are given, such as "Unknown response %s.".
     */
    public void addError(IMessageCause cause, String message, Object... args)
    {
        errors.add(cause.getPresentationName() + ": " + (args.length > 0 ? String.format(message, args) : message));
    }

    public void addError(IMessageCause cause, Throwable throwable)
    {
        errors.add(cause.getPresentationName() + ": " + throwable);
    }

    public void addMessagesFrom(OperationResult other)
    {
        errors.addAll(other.errors);
    }

    public boolean isSuccess()
    {
        return errors.isEmpty();
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder(description);
        for (String error : errors)
        {
            builder.append("\n[Error] ").append(error);
        }
        return builder.toString();
    }
}
