# Shared by the engine stand-ins in this folder (sourced, not run).
# A host listed in the file `refused` beside them (one per line) is refused wherever it appears
# in the engine's config or arguments, as a server that does not answer: the harness sets this.
refuse_if_listed() {
    list="$(dirname "$0")/refused"
    [ -s "$list" ] || return 0
    if printf '%s\n' "$@" | cat - "$1" 2>/dev/null | grep -qFf "$list"; then
        echo "connection refused by server" >&2
        exit 1
    fi
}

# True when something accepts TCP connections on 127.0.0.1:$1.
port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}
