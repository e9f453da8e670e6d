// Stand-in for Brigadier, written from the mod's calls: a plain command parser and dispatcher.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptions implements BuiltInExceptionProvider {
    private static final SimpleCommandExceptionType READEREXPECTEDSTARTOFQUOTE = new SimpleCommandExceptionType(new LiteralMessage("Expected quote to start a string"));
    private static final SimpleCommandExceptionType READEREXPECTEDENDOFQUOTE = new SimpleCommandExceptionType(new LiteralMessage("Unclosed quoted string"));
    private static final SimpleCommandExceptionType READEREXPECTEDINT = new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));
    private static final SimpleCommandExceptionType READEREXPECTEDBOOL = new SimpleCommandExceptionType(new LiteralMessage("Expected bool"));
    private static final SimpleCommandExceptionType DISPATCHERUNKNOWNCOMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType DISPATCHERUNKNOWNARGUMENT = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType DISPATCHEREXPECTEDARGUMENTSEPARATOR = new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private static final DynamicCommandExceptionType READERINVALIDESCAPE = new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid escape sequence '" + v + "' in quoted string"));
    private static final DynamicCommandExceptionType READERINVALIDINT = new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid integer '" + v + "'"));
    private static final DynamicCommandExceptionType READERINVALIDBOOL = new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid bool, expected true or false but found '" + v + "'"));
    private static final DynamicCommandExceptionType READEREXPECTEDSYMBOL = new DynamicCommandExceptionType(v -> new LiteralMessage("Expected '" + v + "'"));
    private static final DynamicCommandExceptionType LITERALINCORRECT = new DynamicCommandExceptionType(v -> new LiteralMessage("Expected literal " + v));
    private static final DynamicCommandExceptionType DISPATCHERPARSEEXCEPTION = new DynamicCommandExceptionType(v -> new LiteralMessage("Could not parse command: " + v));
    private static final Dynamic2CommandExceptionType INTEGERTOOLOW = new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage("Integer must not be less than " + b + ", found " + a));
    private static final Dynamic2CommandExceptionType INTEGERTOOHIGH = new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage("Integer must not be more than " + b + ", found " + a));

    @Override
    public SimpleCommandExceptionType readerExpectedStartOfQuote() {
        return READEREXPECTEDSTARTOFQUOTE;
    }

    @Override
    public SimpleCommandExceptionType readerExpectedEndOfQuote() {
        return READEREXPECTEDENDOFQUOTE;
    }

    @Override
    public SimpleCommandExceptionType readerExpectedInt() {
        return READEREXPECTEDINT;
    }

    @Override
    public SimpleCommandExceptionType readerExpectedBool() {
        return READEREXPECTEDBOOL;
    }

    @Override
    public SimpleCommandExceptionType dispatcherUnknownCommand() {
        return DISPATCHERUNKNOWNCOMMAND;
    }

    @Override
    public SimpleCommandExceptionType dispatcherUnknownArgument() {
        return DISPATCHERUNKNOWNARGUMENT;
    }

    @Override
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return DISPATCHEREXPECTEDARGUMENTSEPARATOR;
    }

    @Override
    public DynamicCommandExceptionType readerInvalidEscape() {
        return READERINVALIDESCAPE;
    }

    @Override
    public DynamicCommandExceptionType readerInvalidInt() {
        return READERINVALIDINT;
    }

    @Override
    public DynamicCommandExceptionType readerInvalidBool() {
        return READERINVALIDBOOL;
    }

    @Override
    public DynamicCommandExceptionType readerExpectedSymbol() {
        return READEREXPECTEDSYMBOL;
    }

    @Override
    public DynamicCommandExceptionType literalIncorrect() {
        return LITERALINCORRECT;
    }

    @Override
    public DynamicCommandExceptionType dispatcherParseException() {
        return DISPATCHERPARSEEXCEPTION;
    }

    @Override
    public Dynamic2CommandExceptionType integerTooLow() {
        return INTEGERTOOLOW;
    }

    @Override
    public Dynamic2CommandExceptionType integerTooHigh() {
        return INTEGERTOOHIGH;
    }
}
