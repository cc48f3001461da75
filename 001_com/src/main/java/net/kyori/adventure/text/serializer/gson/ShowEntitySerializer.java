/*
 * Converts show-entity hover data to and from a JSON object with type, id and an optional name.
 * Key and component values are handed to the shared Gson instance. create() wraps the adapter with
 * nullSafe, so a JSON null maps to a null value in both directions.
 */
package net.kyori.adventure.text.serializer.gson;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;

import org.jetbrains.annotations.Nullable;

final class ShowEntitySerializer extends TypeAdapter<HoverEvent.ShowEntity> {
  private final Gson gson;

  static TypeAdapter<HoverEvent.ShowEntity> create(final Gson gson) {
    return new ShowEntitySerializer(gson).nullSafe();
  }

  private ShowEntitySerializer(final Gson gson) {
    this.gson = gson;
  }

  @Override
  public HoverEvent.ShowEntity read(final JsonReader in) throws IOException {
    Key type = null;
    UUID id = null;
    @Nullable Component name = null;

    in.beginObject();

    // Fields may come in any order. Unknown fields are skipped, and a repeated field keeps its
    // last value.
    while (in.hasNext()) {
      final String option = in.nextName();

      if (option.equals("type")) {
        type = this.gson.fromJson(in, SerializerFactory.KEY_TYPE);
      }
      else if (option.equals("id")) {
        // The id must be a UUID string; UUID.fromString throws IllegalArgumentException if it is
        // malformed.
        id = UUID.fromString(in.nextString());
      }
      else if (option.equals("name")) {
        name = this.gson.fromJson(in, SerializerFactory.COMPONENT_TYPE);
      }
      else {
        in.skipValue();
      }
    }

    // Only type and id are required; a missing name leaves it null.
    if (type == null || id == null) {
      throw new JsonParseException("A show entity hover event needs type and id fields to be deserialized");
    }

    in.endObject();
    return HoverEvent.ShowEntity.showEntity(type, id, name);
  }

  @Override
  public void write(final JsonWriter out, final HoverEvent.ShowEntity value) throws IOException {
    out.beginObject();

    out.name("type");
    this.gson.toJson(value.type(), SerializerFactory.KEY_TYPE, out);

    out.name("id");
    out.value(value.id().toString());

    // Name is written only when present, matching read(), which accepts its absence.
    final @Nullable Component name = value.name();
    if (name != null) {
      out.name("name");
      this.gson.toJson(name, SerializerFactory.COMPONENT_TYPE, out);
    }

    out.endObject();
  }
}
