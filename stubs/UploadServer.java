/*
 * Stand-in for the statistics collection server at the upload hosts, which can't be had here.
 * Run: java stubs/UploadServer.java [port]   (default 8090, on 127.0.0.1)
 * Takes the SDK's POSTs on any path. A body that is a JSON object is printed on one line and
 * answered 200; any other body gets 400 and a line saying so.
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Each request body, whatever its method, goes through isJsonObject, which skips leading
 * whitespace, requires an opening brace, lets Parser read one value and then accepts only if
 * nothing but whitespace remains; Parser reports malformed input by throwing
 * IllegalArgumentException, and a string running past the end throws
 * StringIndexOutOfBoundsException, so both give false and a 400 reply.
 */
public class UploadServer {

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      int status;
      if (isJsonObject(body)) {
        status = 200;
        System.out.println(body.replaceAll("[\r\n]+", " "));
      } else {
        status = 400;
        System.out.println("400 " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
            + ": body is not a JSON object");
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    System.out.println("upload stand-in listening on http://127.0.0.1:" + port);
  }

  static boolean isJsonObject(String text) {
    Parser parser = new Parser(text);
    try {
      parser.space();
      if (parser.peek() != '{') {
        return false;
      }
      parser.value();
      parser.space();
      return parser.pos == text.length();
    } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
      return false;
    }
  }

  /** A strict recursive-descent reader of one JSON value (RFC 8259). */
  static class Parser {
    final String s;
    int pos;

    Parser(String s) {
      this.s = s;
    }

    char peek() {
      return pos < s.length() ? s.charAt(pos) : '\0';
    }

    void space() {
      while (pos < s.length() && " \t\r\n".indexOf(s.charAt(pos)) >= 0) {
        pos++;
      }
    }

    void expect(char c) {
      if (peek() != c) {
        throw new IllegalArgumentException("expected " + c + " at " + pos);
      }
      pos++;
    }

    void value() {
      space();
      char c = peek();
      if (c == '{') {
        container('}', true);
      } else if (c == '[') {
        container(']', false);
      } else if (c == '"') {
        string();
      } else if (s.startsWith("true", pos) || s.startsWith("null", pos)) {
        pos += 4;
      } else if (s.startsWith("false", pos)) {
        pos += 5;
      } else {
        number();
      }
    }

    void container(char close, boolean members) {
      pos++;
      space();
      if (peek() == close) {
        pos++;
        return;
      }
      for (;;) {
        if (members) {
          space();
          string();
          space();
          expect(':');
        }
        value();
        space();
        if (peek() != ',') {
          break;
        }
        pos++;
      }
      expect(close);
    }

    void string() {
      expect('"');
      for (char c; (c = s.charAt(pos++)) != '"'; ) {
        if (c < 0x20) {
          throw new IllegalArgumentException("control character in string at " + pos);
        }
        if (c == '\\') {
          char e = s.charAt(pos++);
          if (e == 'u') {
            Integer.parseInt(s.substring(pos, pos + 4), 16);
            pos += 4;
          } else if ("\"\\/bfnrt".indexOf(e) < 0) {
            throw new IllegalArgumentException("bad escape at " + pos);
          }
        }
      }
    }

    void number() {
      int start = pos;
      while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
        pos++;
      }
      if (!s.substring(start, pos).matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
        throw new IllegalArgumentException("bad value at " + start);
      }
    }
  }
}
