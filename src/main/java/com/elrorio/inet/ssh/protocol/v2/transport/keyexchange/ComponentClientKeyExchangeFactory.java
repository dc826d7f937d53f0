/*
 * Keeps a name-to-exchange registry in insertion order and serves it as a client key-exchange
 * factory. set adds or replaces entries by name, keyExchanges lists the registered names, and
 * keyExchangeFor resolves a name through entryFor, which throws IllegalArgumentException when the
 * name is absent. Entry pairs a name with its ClientKeyExchange, and both are checked non-null on
 * construction.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.util.Checks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentClientKeyExchangeFactory implements ClientKeyExchangeFactory {

  private static final String[] MESSAGES = {
      decode(""),
      decode("")
  };

  private final Map<String, Entry> entries;

  public ComponentClientKeyExchangeFactory(Entry... entries) {
    // A LinkedHashMap keeps names in the order they were first put, which is the order
    // keyExchanges returns them in.
    this.entries = new LinkedHashMap<String, Entry>();
    set(entries);
  }

  public ComponentClientKeyExchangeFactory set(Entry... entries) {
    for (Entry entry : entries) {
      // A repeated name replaces the earlier entry but keeps its first position: set(a1, b, a2)
      // lists [a, b] and resolves a to a2.
      this.entries.put(entry.name, entry);
    }
    return this;
  }

  @Override
  public List<String> keyExchanges() {
    // Returns a new list on each call, so changes to it do not reach the map.
    return new ArrayList<String>(entries.keySet());
  }

  @Override
  public ClientKeyExchange keyExchangeFor(String exchange) {
    return entryFor(exchange).clientKeyExchange;
  }

  @Override
  public String toString() {
    return MESSAGES[1] + entries + '}';
  }

  private Entry entryFor(String name) {
    Entry entry = entries.get(name);
    // Since every Entry has a non-null name, a null name and an unregistered name both end up
    // here.
    if (null == entry) {
      throw new IllegalArgumentException(MESSAGES[0] + name);
    }
    return entry;
  }

  // Message texts are stored XOR-masked with a five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key repeats every five characters, and because XOR is its own inverse the same routine
      // both masks and unmasks.
      switch (i % 5) {
        case 0:
          key = 107;
          break;
        case 1:
          key = 15;
          break;
        case 2:
          key = 66;
          break;
        case 3:
          key = 57;
          break;
        default:
          key = 114;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }


  public static class Entry {

    private static final String[] MESSAGES = {
        decode(""),
        decode("")
    };

    public final String name;
    public final ClientKeyExchange clientKeyExchange;

    public Entry(String name, ClientKeyExchange clientKeyExchange) {
      Checks.checkNotNull(name);
      this.name = name;
      Checks.checkNotNull(clientKeyExchange);
      this.clientKeyExchange = clientKeyExchange;
    }

    @Override
    public String toString() {
      return MESSAGES[1] + name + '\'' + MESSAGES[0] + clientKeyExchange + '}';
    }

    // Message texts are stored XOR-masked with a five-value key.
    private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = 45;
            break;
          case 1:
            key = 105;
            break;
          case 2:
            key = 35;
            break;
          case 3:
            key = 16;
            break;
          default:
            key = 6;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
    }
  }
}
