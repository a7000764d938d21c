# Stand-in for the Windows environment, sourced (not run) by stubs/start.sh: puts the stand-ins
# of stubs/bin on PATH, applies the variables recorded by the setx stand-in and exports Path,
# the Windows spelling of PATH, as Windows writes it (entries separated and ended by ';').
_winenv_bin=$(cd "$(dirname "${BASH_SOURCE[0]:-$0}")/bin" && pwd)
case ":$PATH:" in
    *":$_winenv_bin:"*) ;;
    *) PATH="$_winenv_bin:$PATH" ;;
esac
for _winenv_f in "${XDG_CONFIG_HOME:-$HOME/.config}"/winenv/*; do
    [ -f "$_winenv_f" ] || continue
    _winenv_n=${_winenv_f##*/}
    _winenv_v=$(cat "$_winenv_f")
    case "$_winenv_n" in
        [Pp][Aa][Tt][Hh])
            # Each ';'-separated entry that is an existing folder not yet on PATH is appended.
            IFS=';' read -ra _winenv_dirs <<< "$_winenv_v"
            for _winenv_d in "${_winenv_dirs[@]}"; do
                [ -d "$_winenv_d" ] || continue
                case ":$PATH:" in
                    *":$_winenv_d:"*) ;;
                    *) PATH="$PATH:$_winenv_d" ;;
                esac
            done ;;
        *)
            [[ "$_winenv_n" =~ ^[A-Za-z_][A-Za-z0-9_]*$ ]] && export "$_winenv_n=$_winenv_v" ;;
    esac
done
export PATH
export Path="${PATH//:/;};"
unset _winenv_bin _winenv_f _winenv_n _winenv_v _winenv_dirs _winenv_d
