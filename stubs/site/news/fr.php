<!DOCTYPE html>
<html lang="fr">
<head><meta charset="utf-8"><title>Actualités</title></head>
<body><h1>Actualités</h1><p>Le jardin rouvre ce printemps.</p></body>
</html>
