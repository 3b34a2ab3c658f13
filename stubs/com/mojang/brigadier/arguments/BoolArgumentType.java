/*
 * Stand-in for Mojang's brigadier (not served): a true/false argument (vanilla effect give's hideParticles).
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * One shared instance parses through readBoolean and is read back by name.
 */
public class BoolArgumentType implements ArgumentType<Boolean> {
    private static final BoolArgumentType BOOL = new BoolArgumentType();

    private BoolArgumentType() {
    }

    public static BoolArgumentType bool() {
        return BOOL;
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        return reader.readBoolean();
    }
}
