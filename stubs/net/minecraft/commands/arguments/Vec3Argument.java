/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a position argument of three coordinates,
 * each a number, ~ or ~<number> (relative to the source's position).
 */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    /** vec3 */
    public static Vec3Argument m_120841_() { return new Vec3Argument(); }

    /** getVec3 */
    public static Vec3 m_120844_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).at(context.getSource().m_81371_());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = coordinate(reader, true);
        Coordinate y = next(reader, start, false);
        Coordinate z = next(reader, start, true);
        return new Coordinates(x, y, z);
    }

    private static Coordinate next(StringReader reader, int start, boolean centred) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), start);
        }
        reader.skip();
        return coordinate(reader, centred);
    }

    // A whole absolute x or z means the block's centre, as in Minecraft: 10 becomes 10.5.
    private static Coordinate coordinate(StringReader reader, boolean centred) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() == ' ') {
            throw new CommandSyntaxException("Expected a coordinate", reader.getString(), reader.getCursor());
        }
        // Coordinates written with ^ are not parsed here, though Minecraft accepts them as local
        // coordinates.
        if (reader.peek() == '~') {
            reader.skip();
            return new Coordinate(reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0, true);
        }
        int start = reader.getCursor();
        double value = reader.readDouble();
        boolean whole = reader.getString().substring(start, reader.getCursor()).indexOf('.') < 0;
        return new Coordinate(centred && whole ? value + 0.5 : value, false);
    }

    public record Coordinate(double value, boolean relative) {
        double from(double origin) { return relative ? origin + value : value; }
    }

    public record Coordinates(Coordinate x, Coordinate y, Coordinate z) {
        Vec3 at(Vec3 origin) {
            return new Vec3(x.from(origin.f_82479_), y.from(origin.f_82480_), z.from(origin.f_82481_));
        }
    }
}
